package com.oblano.tracy.aspects.execution;

import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.AspectDefinition;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.aspects.NamingTool;
import com.oblano.tracy.common.AsmTool;

import java.lang.reflect.Modifier;

/**
 * Method replacing visitor.
 *
 */
public class ArroundMethodExecutionVisitor extends AbstractMethodReplacementVisitor
{
	/**
	 * The aspect Collector.
	 */
	private final IArroundMethodExecutionAspectLocator m_aspectLocator;
	/**
	 * Counters for the potential instrumented methods declared in the class.
	 */
	private int m_instrumentedMethodIndex = 0;

	/**
	 * Simple constructor that builds an instance.
	 * @param a_visitor the parent visitor.
	 * @param a_instrumentationContext the instrumentation context to fill.
	 * @param a_aspectLocator the aspect collector to take the aspect definitions
	 * from.
	 */
	public ArroundMethodExecutionVisitor(
		final ClassVisitor a_visitor,
		final InstrumentationContext a_instrumentationContext,
		final IArroundMethodExecutionAspectLocator a_aspectLocator)
	{
		super(a_visitor, a_instrumentationContext);
		m_aspectLocator = a_aspectLocator;
	}

	/**
	 * Static tool method that loads the values of the current method
	 * parameters on the stack.
	 *
	 * @param a_visitor the method visitor to use.
	 * @param a_argTypes the argument types which will later give the variable indexes.
	 * @param a_currentMethodIsStatic flag that indicates if the enclosing
	 * method is static or not. If the enclosing method is not static, then variable
	 * with index 0 is <code>this</code>.
	 */
	public static void loadArgumentTypes(
		final MethodVisitor a_visitor,
		final Type[] a_argTypes,
		final boolean a_currentMethodIsStatic)
	{
		// Slot 0 holds this for instance methods, so arguments start at 1; long and double take
		// two slots, handled by the returned index.
		int index = a_currentMethodIsStatic ? 0 : 1;

		for (int i = 0; i < a_argTypes.length; i++)
		{
			index = AsmTool.loadedOperandIndex(
				a_visitor,
				a_argTypes[i],
				index);
		}
	}

	/**
	 * Test if a given method is instrumentable.
	 *
	 * @param a_access the access flags for this method.
     * @param a_name the name of the method.
     * @param a_descriptor the method descriptor.
     * @param a_signature the method signature.
     * @param a_exceptionTypes the exception types
	 */
	public boolean isMethodPreSelectedToBeReplaced(
		int a_access,
		String a_name,
		String a_descriptor,
		String a_signature,
		String[] a_exceptionTypes)
	{
		return isSelectableMethod(a_name);
	}

	/**
	 * Implementation of the replacement context creation method.
	 * @param a_replacedMethodMetadata the method metadata.
	 * @return a context for the method to be instrumented.
	 * @see MethodReplacementContext
	 */
	protected MethodReplacementContext getMethodReplacementContext(
		final MethodMetadata a_replacedMethodMetadata)
	{
		// Null means the method is kept as it is.
		MethodReplacementContext context = null;

		if (isSelectableMethod(a_replacedMethodMetadata.getName()))
		{
			// check if there is an aspect registered for the given method
			final AspectDefinition ad = m_aspectLocator
				.locateArroundMethodAspect(a_replacedMethodMetadata);

			// if there is an aspect for the given method
			if (ad != null)
			{
				context = new ArroundExecutionMethodReplacementContext(
					a_replacedMethodMetadata,
					NamingTool.proxiedMethodNewName(a_replacedMethodMetadata.getName()),
					ad);
			}
		}

		return context;
	}

	/**
	 * Tests the method name to verify if it is selectable or not.
	 *
	 * @param a_methodName the method name
	 * @return true if selectable false else.
	 */
	protected boolean isSelectableMethod(final String a_methodName)
	{
		// Constructors, static initializers and the tool's own methods are never proxied.
		final boolean ret = "<init>".equals(a_methodName)
			|| "<clinit>".equals(a_methodName)
			|| NamingTool.isInstrumentationMethodName(a_methodName);
		return !ret;
	}

	/**
	 * Implementation of the proxy method body generation.
	 *
	 * @param a_visitor the visitor to use to write the method body.
	 * @param a_context the context of the instrumentation for the given method.
	 */
	protected void writeProxyMethodBody(
		MethodVisitor a_visitor,
		MethodReplacementContext a_context)
	{
		// downcasting parameter accordingly
		final ArroundExecutionMethodReplacementContext context =
			(ArroundExecutionMethodReplacementContext) a_context;

		// building the classes from templates
		final MethodMetadata md = a_context.getReplacedMethodMetadata();
		// The post-increment gives each advised method of this class its own index, 0, 1, 2, and
		// so its own join point class.
		final ArroundMethodExecutionJoinpointGenerator generator =
			new ArroundMethodExecutionJoinpointGenerator(
				md,
				context.getAspectDefinition(),
				a_context.getNewNameForReplacedMethod(),
				m_instrumentedMethodIndex ++);

		// Adding a generated class also marks the context instrumented, which is what lets the
		// transformer go on past step 1.
		m_instrumentationContext.addGeneratedClass(
			generator.getJoinPointClassName(),
			generator.createdClassBytes());

		final String joinPointClassInternalName = generator.getJoinPointClassInternalName();

		// generating the body which looks like instrumented code
		final int methodAccess = md.getAccess();
		final String methodType = md.getDescriptor();

		// pushing target object if method access is non static
		if (!Modifier.isStatic(methodAccess))
		{
			// The receiver goes first so the static invoke gets this ahead of the arguments,
			// matching invokeMethodDescriptor.
			a_visitor.visitVarInsn(Opcodes.ALOAD, 0); // registers "this".
		}

		// splat all arguments on the stack
		loadArgumentTypes(
			a_visitor,
			Type.getArgumentTypes(methodType),
			Modifier.isStatic(methodAccess));

		// generating the join point invocation
		a_visitor.visitMethodInsn(
			Opcodes.INVOKESTATIC,
			joinPointClassInternalName,
			"invoke",
			ArroundExecutionTool.invokeMethodDescriptor(md));

		// returning the return value according to method return type
		AsmTool.returnForType(a_visitor, md.getReturnType());
	}

	//**************************************************************************
	// Inner classes
	//**************************************************************************
	/**
	 * The method replacement context for the around advices on
	 * method execution. This types simply holds another parameter
	 * that is the aspect definition.
	 */
	public static class ArroundExecutionMethodReplacementContext
		extends MethodReplacementContext
	{
		/**
		 * The aspect definition for the method.
		 */
		private final AspectDefinition m_aspectDefinition;

		/**
		 * Simple constructor that calls the parent one and keeps the
		 * aspect definition.
		 *
		 * @param a_replacedMethodMetadata
		 * @param a_newNameForReplacedMethod
		 * @param a_aspectDefinition
		 */
		public ArroundExecutionMethodReplacementContext(
			MethodMetadata a_replacedMethodMetadata,
			String a_newNameForReplacedMethod,
			AspectDefinition  a_aspectDefinition)
		{
			super(a_replacedMethodMetadata, a_newNameForReplacedMethod);
			m_aspectDefinition = a_aspectDefinition;
		}

		/**
		 * @return the aspect that apply to the given method.
		 */
		public AspectDefinition getAspectDefinition()
		{
			return m_aspectDefinition;
		}
	}
}
