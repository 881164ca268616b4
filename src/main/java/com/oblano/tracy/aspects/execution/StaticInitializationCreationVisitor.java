package com.oblano.tracy.aspects.execution;

import com.oblano.alien.org.objectweb.asm.ClassAdapter;
import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.JoinpointHelper;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.TracyLog;

/**
 * The visitor to add a final static initializer in this target class. This
 * static initializer simply attaches the generated join point classes to
 * the target class.
 *
 */
public class StaticInitializationCreationVisitor
	extends ClassAdapter
	implements ClassVisitor
{
	/**
	 * The instrumentation context which holds information about the instrumented
	 * based on the generated classes, and the transformations to apply.
	 */
	protected final InstrumentationContext m_instrumentationContext;
	/**
	 * The class name which is currently visited.
	 */
	protected String m_declaringTypeName;
	/**
	 * The type that is currently visited.
	 */
	protected Type m_declaringType;
	/**
	 * Flag to ensure that this method is added once.
	 */
	protected boolean m_isDone;

	/**
	 * Constructor that requires an instrumentation context.
	 *
	 * @param a_cv the parent class visitor.
	 * @param a_instrumentationContext the instrumentation context which holds
	 * the template classes to use for the weaving.
	 */
	public StaticInitializationCreationVisitor(
		ClassVisitor a_cv,
		InstrumentationContext a_instrumentationContext)
	{
		super(a_cv);
		m_instrumentationContext = a_instrumentationContext;
		// Starting as done when the context already has an attaching clinit keeps this visitor
		// from adding a second one.
		m_isDone = m_instrumentationContext.isClinitAttachingGeneratedClasses();
	}

	/**
	 * Small method that creates a final CLINIT if needed. If a CLINIT is found
	 * in the original class, then a new CLINIT is not created. In the other case
	 * a new CLINIT is created which can be a requirement only if there is an
	 * instrumentation and no CLINIT found in the class. Protection by a flag
	 * makes the method idempotent.
	 */
	public final void createNewClinitIfNeeded()
	{
		if (!m_isDone)
		{
			m_isDone = true;
			m_instrumentationContext.markClinitAsAttachingGeneratedClasses();
			// m_declaringType is set in visit, which ASM calls before any method or visitEnd, so
			// it is not null here.
			TracyLog.debug("Creating <clinit> for "+m_declaringType.getClassName());
			// Writing to cv, not through this adapter, keeps the new method from coming back into
			// visitMethod.
			final MethodVisitor mv = cv.visitMethod(
				Opcodes.ACC_STATIC,
				"<clinit>",
				AsmTool.CLINIT_DESCRIPTOR,
				null /*signature*/,
				null /*exceptions*/);

			// the visitor is a method visitor
			mv.visitCode();

			// generate an instruction that attaches the generated join point classes
			JoinpointHelper
			   .generateCall2attachJoinPointClasses(mv, m_declaringType.getClassName());

			// returns
			mv.visitInsn(Opcodes.RETURN);

			// max stack and max locals automatically computed
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
	}

	/**
	 * The super visitor implementation which collects the type name
	 * that is required to create the CLINIT.
	 *
	 * @param version The version of the class
	 * @param access The flags
	 * @param name The qualified type name using the internal convention(/)
	 * @param signature The potential signature if the class uses generics
	 * @param superName The qualified parent class name using the internal convention
	 * @param interfaces The declared interfaces for this class
	 */
	public final void visit(
		int version,
		int access,
		String name,
		String signature,
		String superName,
		String[] interfaces)
	{
		m_declaringTypeName = name;
		m_declaringType = AsmTool.typeFromAnyClassName(m_declaringTypeName);
	    super.visit(version, access, name, signature, superName, interfaces);
	}

	/**
	 * The transparent proxy that returns a visitor and
	 * trace the visits. The trace invites to measure the impact of the transformation.
	 * @see com.oblano.alien.org.objectweb.asm.ClassAdapter#visitMethod(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
	 */
	public final MethodVisitor visitMethod(
		int access,
		String name,
		String desc,
		String signature,
		String[] exceptions)
	{
		TracyLog.debug("Visited " + name + "(" + desc + ")");
		// The new clinit is emitted before the first visited method; visitEnd covers classes that
		// have no methods.
		createNewClinitIfNeeded();
		return cv.visitMethod(access, name, desc, signature, exceptions);
	}

	/**
	 * Creates the CLINIT if it was not done yet and ends the visit.
	 * @see com.oblano.alien.org.objectweb.asm.ClassAdapter#visitEnd()
	 */
	public void visitEnd()
	{
		// Both paths go through the flag, so the clinit is written once whichever comes first.
		createNewClinitIfNeeded();
		super.visitEnd();
	}
}
