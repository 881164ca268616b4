/*
 * Static interception point that sends each wrapped method execution to at most one registered
 * IInvocationListener. aroundCall reads the listener once, calls notifyInvocationBegin, proceeds,
 * records any throwable on the returned context and then always calls notifyInvocationEnd. With no
 * listener it just proceeds. Registration, reset and unregistration are synchronized and write a
 * volatile field, while aroundCall reads that field without locking. Trace output to standard out
 * is switched on once, at class load, from the oblano.profiler.trace system property.
 */
package com.oblano.profiler.intercept;

import com.oblano.tracy.aspects.MethodCallData;
import com.oblano.tracy.aspects.execution.IArroundMethodExecutionJoinpoint;

public class MethodProfilerAspect {
	
	// ..................
	// === Constants ===
	// ..................

	public static final String TRACE = "oblano.profiler.trace";
	public static final boolean TRACE_DEFAULT = false;
	
	
	// ...............................
	// === Invocation control data ===
	// ...............................
	
	private static boolean m_isTracing = TRACE_DEFAULT;
	/**
	 * Volatile so that aroundCall, which takes no lock, sees registrations made by other threads.
	 */
	private static volatile IInvocationListener m_invocationListener = null;
	
	// ................
	// === Manager ===
	// ................
	
	/**
	 * Returns whether tracing of the profiler is enabled
	 * (system property "oblano.profiler.trace").
	 */
	public static boolean isTracing() {
		return m_isTracing;
	}

	public static synchronized boolean  isRegistered(IInvocationListener i_profilerEngine) {
		boolean xResult = false;
		
		// A null argument never counts as registered, even when no listener is registered.
		if ((i_profilerEngine != null) && (i_profilerEngine == m_invocationListener)) {
			xResult = true;
		}
		
		return xResult;
	}
	
	
	// .....................
	// === Aspect method ===
	// .....................
	
	/////////////////////////////////////////////////////////////////////////////
	public static Object aroundCall(final IArroundMethodExecutionJoinpoint i_joinpoint) 
			throws Throwable {
			
		Object xResult;
		
		// Read once into a local, so a concurrent unregister cannot send the end notification to a
		// different listener or to null.
		IInvocationListener xProfiler = m_invocationListener;
		
		if (xProfiler == null) {
			xResult = i_joinpoint.proceed();
		}
		else {
			
			trace("{1");
			
			IInvocationContext xContext = xProfiler.notifyInvocationBegin(new MethodCallData(i_joinpoint));
			
			try {
				xResult = i_joinpoint.proceed();
			}
			catch (Throwable thr) {
				// Stored before rethrowing, so the listener can see the failure when
				// notifyInvocationEnd runs in the finally block.
				xContext.setLastThrownException(thr);
				throw thr;
			}
			finally {
				trace("2");
				// Runs on both normal return and throwable, so each begin notification is paired
				// with an end.
				xProfiler.notifyInvocationEnd(xContext);
				trace("3}");
			}
		}
		
		return xResult;
	}


	/////////////////////////////////////////////////////////////////////////////
	public static synchronized void registerInvocationListener(IInvocationListener i_invocationListener) {
		// Replaces any listener already registered, because the aspect holds only one.
		m_invocationListener = i_invocationListener;

		if (m_isTracing) {
			traceln(">>> Registered profiler: " + getProfilerClassName());
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////
	public static synchronized void resetProfiler() {
		m_invocationListener = null;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////
	public static synchronized void unregisterInvocationListener(IInvocationListener i_profilerEngine) {
		// Only the instance that is currently registered can be removed. Passing null or an older
		// listener leaves the registration unchanged.
		if ((m_invocationListener != null) && (i_profilerEngine == m_invocationListener)) {
			m_invocationListener = null;
			
			traceln(">>> Profiler unregistered!");
		}
	}
	
	
	// ......................
	// === Static Methods ===
	// ......................
	
	private static final void trace(String i_text) {
		
		if (m_isTracing) System.out.print(i_text);
	}
	
	
	private static final void traceln(String i_text) {
		
		if (m_isTracing) System.out.println(i_text);
	}
	
	
	private static String getProfilerClassName() {
		
		String xResult;
		
		if (m_invocationListener == null) {
			xResult = "<null>";
		}
		else {
			final Class xClass = m_invocationListener.getClass();
			if (xClass == null) {
				xResult = "<null class>";
			}
			else {
				xResult = xClass.getName();
			}
		}
		
		return xResult;
	}
	
	
	// ..............................
	// === Initializations blocks ===
	// ..............................
	
	static {
		String xIsTracing = System.getProperty(TRACE, Boolean.toString(TRACE_DEFAULT));
		try {
			
			// Boolean.valueOf yields true only for "true", ignoring case, and false for any other
			// text.
			m_isTracing = Boolean.valueOf(xIsTracing);
		}
		catch (Exception exc1) {
			m_isTracing = TRACE_DEFAULT;
		}
	}
}
