package com.oblano.tracy.aspects.execution;

import com.oblano.alien.org.objectweb.asm.ClassReader;
import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.ClassWriter;
import com.oblano.tracy.aspects.GeneratedClass;
import com.oblano.tracy.aspects.IClassDumper;
import com.oblano.tracy.aspects.JoinpointHelper;
import com.oblano.tracy.aspects.NamingTool;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.IClassTransformer;

/**
 * Get the candidates elected for the replacement and the instrumentation.
 *
 */
public class ArroundMethodExecutionTransformer implements IClassTransformer
{
	/**
	 * The Aspects collector
	 */
	private final IArroundMethodExecutionAspectLocator m_aspectLocator;
	/**
	 * The generated classes dumper.
	 */
	private final IClassDumper m_classDumper;

	/**
	 * Constructor that requires a collector and a generated classes dumper.
	 * @param a_aspectLocator the collector which must contains all the needs
	 * for the aspects weaving.
	 * @param a_classDumper the generated classes dumper. It may be null if no dumper
	 * is needed.
	 */
	public ArroundMethodExecutionTransformer(
		IArroundMethodExecutionAspectLocator a_aspectLocator,
		IClassDumper a_classDumper)
	{
		m_aspectLocator = a_aspectLocator;
		m_classDumper = a_classDumper;
	}

	/**
	 * @param a_loader The loader of the transformed class.
	 * @param a_qualifiedSlashedClassName The qualified name of the transformed class.
	 * This name respects the internal convention.
	 * @param a_initialBytes The initial bytes of the class to transform which
	 * can be seen as an input parameter.
	 * @return the transformed bytes, or the initial bytes if the class is
	 * filtered out or not instrumented.
	 */
	public final byte[] transformedClassBytes(
		ClassLoader a_loader,
		String a_qualifiedSlashedClassName,
		byte[] a_initialBytes)
	{
		// checking the class for filtering
		if (isFilteredOut(a_qualifiedSlashedClassName))
		{
			// Filtered classes, including a null name, go back unchanged and never reach the
			// visitor chain or the join point registry.
			return a_initialBytes;
		}

		// **********************************************************************
		// STEP 1 : replacing advised method with proxy methods
		// **********************************************************************
		// creating the context
		final InstrumentationContext context = new InstrumentationContext(
			a_loader,
			a_qualifiedSlashedClassName);

		// applying the replacing visitor
		final BytecodeTransformation trans1 = new BytecodeTransformation(a_initialBytes);
		// The visitor wraps the current chain start, which here is still the writer, so it
		// delegates straight to the writer.
		trans1.addToChain(new ArroundMethodExecutionVisitor(
			trans1.getVisitorChain(),
			context,
			m_aspectLocator));

		// This pass fills the context with generated join point classes; the later steps read
		// those flags, so it must run first.
		final byte[] step1Bytes = trans1.transformedBytes();

		// **********************************************************************
		// STEP 2 : instrumenting the existing static initializer if there
		// is an instrumentation
		// **********************************************************************
		// ensuring that there is an instrumentation(creation of the proxy classes)
		if (!context.isInstrumented())
		{
			// With no generated class the step 1 output is discarded and the original bytes
			// returned, so an unadvised class is passed through unchanged.
			return a_initialBytes; // returning the non modified bytes
		}

		// applying the instrumentation if there is one
		final BytecodeTransformation trans2 = new BytecodeTransformation(step1Bytes);
		// A fresh reader over the step 1 bytes is needed because each transformation reads one
		// input once; chaining on trans1 would reprocess the original bytes.
		trans2.addToChain(new StaticInitializationInstrumentationVisitor(
			trans2.getVisitorChain(),
			context));

		final byte[] step2Bytes = trans2.transformedBytes();

		// **********************************************************************
		// STEP 3 : add the static initialization part
		// **********************************************************************
		// adding the final setup method if needed(no clinit method)
		final byte[] step3Bytes;
		// The flag is set only by step 2 when an existing clinit was wrapped; when it is set, a
		// second clinit must not be added.
		if (context.isClinitAttachingGeneratedClasses())
		{
			step3Bytes = step2Bytes;
		}
		else
		{
			final BytecodeTransformation trans3 = new BytecodeTransformation(step2Bytes);
			// This pass appends a new clinit that attaches the generated classes, since the class
			// had none to wrap.
			trans3.addToChain(new StaticInitializationCreationVisitor(
				trans3.getVisitorChain(),
				context));
			step3Bytes = trans3.transformedBytes();
		}

		// **********************************************************************
		// STEP 4 : eventually store the generated classes
		// **********************************************************************
		final GeneratedClass[] generatedClasses = context.getGeneratedClasses();
		// The dumper is optional; null simply skips dumping, while registration below still runs.
		if(m_classDumper != null)
		{
			for (int i = 0; i < generatedClasses.length; i++)
			{
				final GeneratedClass genClass = generatedClasses[i];
				m_classDumper.dumpClass(genClass.getClassBytes(),genClass.getClassName());
			}
		}

		// **********************************************************************
		// STEP 5 : Add this generated classes for potential reattachment
		// **********************************************************************
		JoinpointHelper.registerGeneratedJoinPointClasses(
			a_qualifiedSlashedClassName,
			generatedClasses);

		// Registration happens before the bytes are returned so the generated classes are known
		// when the class initializer asks for them.
		return step3Bytes; // return the final transformed bytes
	}

	/**
	 * Test is the class must be instrumented in any case or not.
	 * @param a_qualifiedSlashedClassName the qualified class name using the
	 * internal convention. If this parameter is null, then the filtering
	 * returns true.
	 * @return true if this element is to filter out, else false.
	 */
	protected final boolean isFilteredOut(final String a_qualifiedSlashedClassName)
	{
		// Classes produced by the instrumentation itself are skipped so generated classes are
		// never instrumented again.
		return a_qualifiedSlashedClassName == null
			|| NamingTool.isInstrumentationClassName(a_qualifiedSlashedClassName);
	}

	//**************************************************************************
	// Inner classes definitions
	//**************************************************************************
	/**
	 * Class to represent a bytecode transformation chain.
	 */
	public static class BytecodeTransformation
	{
		/**
		 * The ASM class reader.
		 */
		private final ClassReader m_reader;
		/**
		 * The ASM class writer.This is the last visitor in the chain.
		 */
		private final ClassWriter m_writer;
		/**
		 * The chain begin.
		 */
		private ClassVisitor m_visitorChain;

		/**
		 * Constructor that requires the bytes to transform.
		 * @param a_bytesToTransform the bytes to transform.
		 */
		public BytecodeTransformation(byte[] a_bytesToTransform)
		{
			m_reader = new ClassReader(a_bytesToTransform);
			m_writer = AsmTool.newClassWriter();
			// The writer starts as the whole chain, so without addToChain the transformation just
			// copies the class.
			m_visitorChain = m_writer;
		}

		/**
		 * @return the current start of the chain.
		 */
		public ClassVisitor getVisitorChain()
		{
			return m_visitorChain;
		}

		/**
		 * Sets a new start of the chain.
		 * @param a_visitor the new visitor which will become the start of the chain.
		 * It is expected to delegate to the previous start of the chain.
		 */
		public void addToChain(ClassVisitor a_visitor)
		{
			// The previous start is not kept here; the new visitor must have been built around
			// getVisitorChain() or earlier visitors drop out.
			m_visitorChain = a_visitor;
		}

		/**
		 * Applies the entire visitor chain to transform bytecodes.
		 * @return the transformed bytecodes.
		 */
		public byte[] transformedBytes()
		{
			// All visitors see the class in one read; the result is taken from the writer, the
			// chain's last element.
			m_reader.accept(m_visitorChain, false);
			return m_writer.toByteArray();
		}
	}
}
