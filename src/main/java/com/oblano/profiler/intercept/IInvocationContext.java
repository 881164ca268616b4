package com.oblano.profiler.intercept;

/**
 * What a listener keeps of one call between its begin and its end.
 */
public interface IInvocationContext {

		/**
		 * Gets the exception the call threw. In the recorded order it comes before the end.
		 */
		public void setLastThrownException(Throwable exception);
		
		public void invocationHasEnded();
	}
