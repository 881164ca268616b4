package com.oblano.tracy.aspects.execution;

import com.oblano.tracy.aspects.MethodMetadata;

/**
 * The join point of an advised method execution, as the generated join point
 * classes implement it (see {@link ArroundMethodExecutionJoinpointGenerator}).
 *
 */
public interface IArroundMethodExecutionJoinpoint
{
	/**
	 * @return the call's arguments, primitives boxed.
	 */
	public Object[] getArguments();

	/**
	 * @return the metadata of the advised method.
	 */
	public MethodMetadata getMethodMetadata();

	/**
	 * @return the receiver, or null for a static method.
	 */
	public Object getInstance();

	/**
	 * Runs the original logic of the advised method.
	 * @return its result, boxed, or null for a void method.
	 * @throws Throwable whatever the original logic throws.
	 */
	public Object proceed() throws Throwable;
}
