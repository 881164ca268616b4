/*
 * Callback pair for one profiled call: the context returned at begin is the one passed back at
 * end.
 */
package com.oblano.profiler.intercept;

import com.oblano.tracy.aspects.IMethodCallData;

public interface IInvocationListener {

		
		public IInvocationContext notifyInvocationBegin(IMethodCallData invocationData);
		
		public void notifyInvocationEnd(IInvocationContext context);
	}
