package com.oblano.tracy.aspects.execution;

import com.oblano.tracy.aspects.AspectDefinition;
import com.oblano.tracy.aspects.IAdviceCandidateClassFilter;
import com.oblano.tracy.aspects.MethodMetadata;

/**
 * Method feature collection for an aspect.
 * The aim is to provide information to know
 * restrict the scope of the transformers as far as possible
 * to optimize the performance.
 *
 */
public interface IArroundMethodExecutionAspectLocator
	extends IAdviceCandidateClassFilter
{
	/**
	 * Returns the aspect definition that apply to the given
	 * method or null.
	 *
	 * @param a_mdata the method metadata for which the corresponding aspect
	 * definition is asked for.
	 * @return the aspect definition corresponding to the method.
	 */
	public AspectDefinition locateArroundMethodAspect(
		MethodMetadata a_mdata);
}
