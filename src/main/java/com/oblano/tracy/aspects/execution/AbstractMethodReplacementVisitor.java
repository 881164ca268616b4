package com.oblano.tracy.aspects.execution;

import com.oblano.alien.org.objectweb.asm.ClassAdapter;
import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.TracyLog;

import java.lang.reflect.Modifier;

/**
 * This Visitor will replace the selected methods with proxies which will
 * subsequently launch Tracy-generated JoinPoints.
 * 
 */
public abstract class AbstractMethodReplacementVisitor extends ClassAdapter
		implements ClassVisitor {

	
	protected final InstrumentationContext m_instrumentationContext;
	protected String m_declaringTypeName;
	protected Type m_declaringType;

	public AbstractMethodReplacementVisitor( ClassVisitor classVisitor,
			InstrumentationContext instrumentationContext ) {
		super( classVisitor );
		m_instrumentationContext = instrumentationContext;
	}

	/**
	 * Allows the subclasses to access the Type of the class this particular
	 * visitor is operating on.
	 * <p/>
	 * As this value is available only after {@link #visit(int, int, String, String, String, String[])} has been invoked,
	 * a call to <code>getDeclaringType()</code> prior to that method invocation will result in a <code>null</code>
	 * value.
	 */
	public Type getDeclaringType() {
		return m_declaringType;
	}
	
	/**
	 * Returns the Internal name of the class being visited.
	 * <p/>
	 * As this value is available only after {@link #visit(int, int, String, String, String, String[])} has been invoked,
	 * a call to <code>getDeclaringTypeName()</code> prior to that method invocation will result in a <code>null</code>
	 * value. 
	 *	 
	 */
	public String getDeclaringTypeName() {
		return m_declaringTypeName;
	}
	
	/**
	 * Allows the subclasses to access the context of instrumentation this particular
	 * visitor is used in.
	 * 
	 */
	public InstrumentationContext getInstrumentationContext() {
		return m_instrumentationContext;
	}

	/**
	 * Final so that the declaring type is always recorded before any method is visited;
	 * visitMethod builds MethodMetadata from it.
	 */
	public final void visit( int version, int access, String name,
			String signature, String superName, String[] interfaces ) {
		m_declaringTypeName = name ;
		m_declaringType = AsmTool.typeFromAnyClassName( m_declaringTypeName );
		super.visit( version, access, name, signature, superName, interfaces );
	}

	public final MethodVisitor visitMethod( int access, String name,
			String descriptor, String signature, String[] exceptions ) {

		// A method is replaced only if it is pre-selected and a context is returned; a null
		// context leaves it untouched and passed on unchanged.
		if( isMethodPreSelectedToBeReplaced( access, name, descriptor,
				signature, exceptions ) ) {
			MethodMetadata replacedMethodMetadata = new MethodMetadata(
					m_declaringType, access, name, descriptor, exceptions );

			MethodReplacementContext context = getMethodReplacementContext( replacedMethodMetadata );

			if( context != null ) {
				return carryReplacement( access, name, descriptor, signature,
						exceptions, context, replacedMethodMetadata );
			}
		}

		return super.visitMethod( access, name, descriptor, signature,
				exceptions );
	}

	protected abstract boolean isMethodPreSelectedToBeReplaced( int access,
			String name, String descriptor, String signature,
			String[] exceptions );

	protected abstract MethodReplacementContext getMethodReplacementContext(
			MethodMetadata replacedMethodMetadata );

	protected abstract void writeProxyMethodBody( MethodVisitor mv,
			MethodReplacementContext context );

	/**
	 * Carries on with the replacement - generates the proxy and returns the
	 * method visitor bound to the new method which will be implementing the
	 * original logic.
	 */
	private MethodVisitor carryReplacement( int access, String name,
			String descriptor, String signature, String[] exceptions,
			MethodReplacementContext context,
			MethodMetadata replacedMethodMetadata ) {

		// Marked before the proxy is emitted, so the context reports instrumentation as soon as
		// any method is replaced.
		m_instrumentationContext.markAsInstrumented();
		final String newMethodName = context.getNewNameForReplacedMethod();

		TracyLog.debug( "Instrumenting [arroundexec] " + replacedMethodMetadata );

		// The proxy keeps the original name, access, descriptor and exceptions, so callers still
		// bind to it. Its body comes entirely from writeProxyMethodBody.
		MethodVisitor mv = super.visitMethod( access, name, descriptor,
				signature, exceptions );
		mv.visitCode();
		writeProxyMethodBody( mv, context );

		// Zero maxima leave max stack and locals to whatever computation the downstream writer
		// does.
		mv.visitMaxs( 0, 0 );
		mv.visitEnd();

		// No visibility bit is set, so the renamed method has package access.
		int newAccess = Opcodes.ACC_SYNTHETIC;
		
		// Static must be kept: the original bytecode has no receiver in slot 0 when static, and
		// the joinpoint calls it with INVOKESTATIC.
		if( Modifier.isStatic( access ) ) {
			newAccess |= Opcodes.ACC_STATIC;
		}
		
		// The visitor returned here receives the original method's code. The body moves into
		// newMethodName with the same descriptor, while the proxy above takes the old name.
		MethodVisitor implMv = super.visitMethod( newAccess, // TODO convey the
				// original access
				// flags?
				newMethodName, descriptor, signature, exceptions );
		return implMv;

	}

	/**
	 * Pairs a replaced method with the name its original body is moved to.
	 */
	public static class MethodReplacementContext {
		private final MethodMetadata m_replacedMethodMetadata;
		private final String m_newNameForReplacedMethod;

		public MethodReplacementContext( MethodMetadata replacedMethodMetadata,
				String newNameForReplacedMethod ) {
			m_replacedMethodMetadata = replacedMethodMetadata;
			m_newNameForReplacedMethod = newNameForReplacedMethod;
		}

		public String getNewNameForReplacedMethod() {
			return m_newNameForReplacedMethod;
		}

		public MethodMetadata getReplacedMethodMetadata() {
			return m_replacedMethodMetadata;
		}
	}

}
