package com.oblano.tracy.aspects.execution;

import com.oblano.tracy.aspects.GeneratedClass;
import com.oblano.tracy.common.TracyLog;

import java.util.LinkedList;
import java.util.List;

/**
 * Class that detains the context of the instrumentation for one class.
 *
 */
public class InstrumentationContext
{
	/**
	 * Empty array used for the list to array conversion.
	 */
	private static final GeneratedClass[] EMPTY_GENERATEDCLASS_ARRAY = new GeneratedClass[0];
	/**
	 * The classloader for the instrumented class.
	 */
	private final ClassLoader m_loader;
	/**
	 * List of the classes generated for the instrumented class.
	 */
	private final List m_generatedClassesList;
	/**
	 * The instrumented class name.
	 */
	private final String m_instrumentedClassName;
	/**
	 * Flag that indicates if the CLINIT attaching generated classes of this
	 * context.
	 */
	private boolean m_isClinitAttachingGeneratedClasses;
	/**
	 * Flag that indicates if this context is instrumented or not.
	 */
	private boolean m_isInstrumented;

	/**
	 * Constructor with a loader for the context.
	 * @param a_loader the loader to set.
	 * @param a_instrumentedClassName the instrumented class name.
	 */
	public InstrumentationContext(
		final ClassLoader a_loader,
		final String a_instrumentedClassName)
	{
		super();
		m_generatedClassesList = new LinkedList();
		m_isClinitAttachingGeneratedClasses = false;
		m_isInstrumented = false;
		m_loader = a_loader;
		m_instrumentedClassName = a_instrumentedClassName;
	}

	/**
	 * @return Returns the isClinitAttachingGeneratedClasses.
	 */
	public boolean isClinitAttachingGeneratedClasses()
	{
		return m_isClinitAttachingGeneratedClasses;
	}

	/**
	 * Returns a new array in insertion order; an empty context gives a zero-length array.
	 */
	public GeneratedClass[] getGeneratedClasses()
	{
		return (GeneratedClass[]) m_generatedClassesList
			.toArray(EMPTY_GENERATEDCLASS_ARRAY);
	}

	/**
	 * Returns the live list, so callers' changes affect this context.
	 */
	public List getGeneratedClassesList()
	{
		return m_generatedClassesList;
	}

	public boolean isInstrumented()
	{
		return m_isInstrumented;
	}

	public String getInstrumentedClassName()
	{
		return m_instrumentedClassName;
	}

	public ClassLoader getLoader()
	{
		return m_loader;
	}

	/**
	 * The loader stored with each generated class is the one of the instrumented class.
	 */
	public void addGeneratedClass(String a_name, byte[] a_bytes)
	{
		TracyLog.debug("Registering generated class: " + a_name);
		markAsInstrumented();
		m_generatedClassesList.add(new GeneratedClass(m_loader, a_name, a_bytes));
	}

	/**
	 * Mark the context as being instrumented.
	 */
	public void markAsInstrumented()
	{
		m_isInstrumented = true;
	}

	/**
	 * Mark the CLINIT as being attached for generated classes.
	 */
	public void markClinitAsAttachingGeneratedClasses()
	{
		m_isClinitAttachingGeneratedClasses = true;
	}
}
