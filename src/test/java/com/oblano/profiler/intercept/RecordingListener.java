/*
 * Test listener that records each begin, thrown exception and end as one string in events, so a
 * test can compare a single list. Each begin returns a fresh context whose two methods append to
 * that same list.
 */
package com.oblano.profiler.intercept;

import com.oblano.tracy.aspects.IMethodCallData;
import com.oblano.tracy.aspects.MethodMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Test listener that writes down each begin, thrown exception and end it is told of.
 */
public class RecordingListener implements IInvocationListener {

	public final List<String> events = new ArrayList<>();

	public IInvocationContext notifyInvocationBegin(IMethodCallData invocationData) {
		MethodMetadata xMetadata = invocationData.getMethodMetadata();
		Object[] xArguments = invocationData.getArguments();
		Object xInstance = invocationData.getInstance();
		// Names the declaring class, the method, the receiver's class and arguments 1 and 2, so an
		// advised method must take at least three arguments.
		events.add("begin " + xMetadata.getDeclaringType().getClassName() + "." + xMetadata.getName()
				+ " on " + (xInstance == null ? "null" : xInstance.getClass().getName())
				+ " with " + xArguments[1] + ", " + xArguments[2]);
		return new IInvocationContext() {
			public void setLastThrownException(Throwable exception) {
				events.add("thrown " + exception.getClass().getName());
			}

			public void invocationHasEnded() {
				events.add("ended");
			}
		};
	}

	/**
	 * The "ended" entry is written by the context, not here.
	 */
	public void notifyInvocationEnd(IInvocationContext context) {
		context.invocationHasEnded();
	}
}
