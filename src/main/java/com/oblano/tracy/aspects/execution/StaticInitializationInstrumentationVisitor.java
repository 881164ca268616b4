package com.oblano.tracy.aspects.execution;

import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.JoinpointHelper;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.aspects.NamingTool;
import com.oblano.tracy.common.TracyLog;

/**
 * Visitor that instruments the clinit of the classes where the method
 * execution aspects are adviced.
 *
 */
public class StaticInitializationInstrumentationVisitor
	extends AbstractMethodReplacementVisitor
{
	/**
	 * The counter for visited classes, used to name the replaced clinit methods.
	 */
	private static int m_visitedClassCounter = 0;

	/**
	 * Simply returns and increment the value to visit a class.
	 * @return the class counter.
	 */
	protected synchronized static int incrementedVisitedClassCounter()
	{
		// Synchronized because classes may be transformed on several threads; each visitor then
		// gets a distinct value, 1, 2, 3, for its renamed clinit name.
		return ++m_visitedClassCounter;
	}

	/**
	 * Simple final field used to keep the value for the current instrumented class.
	 */
	private final int m_visitedclassIndex;

	/**
	 * Constructor that takes the parent visitor and the instrumentation context.
	 *
	 * @param cv the parent visitor for this ASM based one
	 * @param a_instrumentationContext the instrumentation context to use.
	 */
	public StaticInitializationInstrumentationVisitor(
		ClassVisitor cv,
		InstrumentationContext a_instrumentationContext)
	{
		super(cv, a_instrumentationContext);
		m_visitedclassIndex = incrementedVisitedClassCounter();
	}

	/**
	 * see overriden signature.
	 */
	protected boolean isMethodPreSelectedToBeReplaced(
		int a_access,
		String a_name,
		String a_descriptor,
		String a_signature,
		String[] a_exceptionTypes)
	{
		return isSelectedClinit(a_name);
	}

	/**
	 * self explanatory.
	 * @see AbstractMethodReplacementVisitor#getMethodReplacementContext(MethodMetadata)
	 */
	protected MethodReplacementContext getMethodReplacementContext(
		final MethodMetadata a_replacedMethodMetadata)
	{
		MethodReplacementContext context = null;

		if (isSelectedClinit(a_replacedMethodMetadata.getName()))
		{
			final String newName = NamingTool.proxiedClinitMethodNewName(
				m_visitedclassIndex,
				a_replacedMethodMetadata.getDeclaringType().getInternalName());

			context = new MethodReplacementContext(
				a_replacedMethodMetadata,
				newName);
		}

		return context;
	}

	/**
	 * self explanatory.
	 */
	protected boolean isSelectedClinit(String a_methodName)
	{
		boolean ret = false;

		// A clinit is replaced only when step 1 produced a join point class; otherwise it stays as
		// it is.
		if (m_instrumentationContext.isInstrumented()
			&& a_methodName.equals("<clinit>"))
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * Writes a clinit body that attaches the generated join point classes
	 * and then calls the original clinit under its new name.
	 * Everything is known:
	 * - The declaring type
	 * - the name of the body method
	 * So the method body simply calls the renamed method with the proper
	 * INVOKESTATIC instruction(no parameter expected).
	 *
	 * @see AbstractMethodReplacementVisitor#writeProxyMethodBody(MethodVisitor, MethodReplacementContext)
	 */
	protected void writeProxyMethodBody(
		MethodVisitor a_visitor,
		MethodReplacementContext a_context)
	{
		// guarantying that the creation of the final <clinit> for proxy classes
		// registering is not done
		m_instrumentationContext.markClinitAsAttachingGeneratedClasses();

		// building the method invocation
		final MethodMetadata replacedMethodMetadata
			= a_context.getReplacedMethodMetadata();

		// adding the code that attaches the generated join point classes
		// to the declaring class
		final Type declaringType = replacedMethodMetadata.getDeclaringType();
		// The generated classes are attached before the original static initialization runs, so
		// static code that calls advised methods already finds them.
		JoinpointHelper.generateCall2attachJoinPointClasses(
			a_visitor,
			declaringType.getClassName());
		final String declaringClassInternalName =
			declaringType.getInternalName();
		final String methodName = a_context.getNewNameForReplacedMethod();
		final String descriptor = replacedMethodMetadata.getDescriptor();

		TracyLog.debug("Call original clInit logic\n"
			+"\tDeclaring class = '"
			+declaringClassInternalName
			+"'\n"
			+"\tReplaced Method = '"
			+methodName
			+"'\n"
			+"\tMetadata        = '"
			+ replacedMethodMetadata
			+"'\n");

		// invoking the original clinit with its new name
		a_visitor.visitMethodInsn(
			Opcodes.INVOKESTATIC,
			declaringClassInternalName,
			methodName,
			descriptor);

		// returning from the clinit
		a_visitor.visitInsn(Opcodes.RETURN);
	}
}
