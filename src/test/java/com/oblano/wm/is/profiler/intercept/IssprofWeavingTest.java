/*
 * Runs a service call through a PatchedClassLoader that passes each class to
 * IssprofClassLoaderTransformationHelper, then checks what RecordingListener writes down. Covered:
 * begin and end for InvokeManager.invoke in both class-data forms, a thrown exception between
 * them, nothing once the listener is unregistered, and unchanged bytes for a rejected class. The
 * constants are shared with Issprof601WeavingTest, and the profiler is reset after each test.
 */
package com.oblano.wm.is.profiler.intercept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.oblano.profiler.intercept.MethodProfilerAspect;
import com.oblano.profiler.intercept.RecordingListener;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import standin.Main;
import standin.PatchedClassLoader;

/**
 * Weaving through the default IS helper, called as the patched ClassLoader calls it.
 */
public class IssprofWeavingTest {

	/**
	 * Input pairs for pub.math:addInts; the expected output {num1=2, num2=3, value=5} holds their
	 * sum.
	 */
	static final String[] INPUTS = { "num1=2", "num2=3" };
	static final String SERVICE = "pub.math:addInts";
	/**
	 * The begin entry as RecordingListener formats it: the receiver's class, then argument 1 as
	 * the input map and argument 2 as true.
	 */
	static final String INVOKE_BEGIN = "begin com.wm.app.b2b.server.invoke.InvokeManager.invoke"
			+ " on com.wm.app.b2b.server.invoke.InvokeManager with {num1=2, num2=3}, true";

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh listener.
	 */
	private final RecordingListener m_listener = new RecordingListener();

	@After
	public void resetProfiler() {
		MethodProfilerAspect.resetProfiler();
	}

	/**
	 * byteBuffer chooses the form in which the loader hands classes to the helper.
	 */
	static Object invokeThroughInvokeManager(String helperClassName, boolean byteBuffer, String... inputs) throws Throwable {
		ClassLoader xLoader = new PatchedClassLoader(IssprofWeavingTest.class.getClassLoader(), helperClassName, byteBuffer);
		return Main.invoke(xLoader, false, SERVICE, inputs);
	}

	@Test
	public void byteArrayFormWeavesInvoke() throws Throwable {
		MethodProfilerAspect.registerInvocationListener(m_listener);

		Object xOutput = invokeThroughInvokeManager(IssprofClassLoaderTransformationHelper.class.getName(), false, INPUTS);

		assertEquals("{num1=2, num2=3, value=5}", xOutput.toString());
		assertEquals(Arrays.asList(INVOKE_BEGIN, "ended"), m_listener.events);
	}

	@Test
	public void byteBufferFormWeavesInvoke() throws Throwable {
		MethodProfilerAspect.registerInvocationListener(m_listener);

		// The stand-in hands each class at a position past 0, with spare bytes past its limit.
		Object xOutput = invokeThroughInvokeManager(IssprofClassLoaderTransformationHelper.class.getName(), true, INPUTS);

		assertEquals("{num1=2, num2=3, value=5}", xOutput.toString());
		assertEquals(Arrays.asList(INVOKE_BEGIN, "ended"), m_listener.events);
	}

	@Test
	public void thrownExceptionReachesCallerAndContext() throws Throwable {
		MethodProfilerAspect.registerInvocationListener(m_listener);

		try {
			// "two" cannot be parsed, so the service throws NumberFormatException, which must
			// still reach the caller through the advice.
			invokeThroughInvokeManager(IssprofClassLoaderTransformationHelper.class.getName(), false, "num1=two", "num2=3");
			fail("NumberFormatException expected");
		}
		catch (NumberFormatException expected) {
			// the service's own exception
		}
		// The begin line shows the raw input, so num1=2 is replaced by num1=two; the thrown entry
		// must come before ended.
		assertEquals(Arrays.asList(
				INVOKE_BEGIN.replace("num1=2", "num1=two"), "thrown java.lang.NumberFormatException", "ended"),
				m_listener.events);
	}

	@Test
	public void withoutListenerTheCallProceeds() throws Throwable {
		MethodProfilerAspect.registerInvocationListener(m_listener);
		// Registering and then unregistering: the call must still run, and the removed listener
		// must hear nothing.
		MethodProfilerAspect.unregisterInvocationListener(m_listener);

		Object xOutput = invokeThroughInvokeManager(IssprofClassLoaderTransformationHelper.class.getName(), false, INPUTS);

		assertEquals("{num1=2, num2=3, value=5}", xOutput.toString());
		assertEquals(Collections.emptyList(), m_listener.events);
	}

	@Test
	public void rejectedClassComesBackByteForByte() throws Exception {
		byte[] xClassBytes;
		try (InputStream xInput = getClass().getClassLoader().getResourceAsStream("com/wm/data/IData.class")) {
			xClassBytes = xInput.readAllBytes();
		}
		// 16 leading and 8 trailing spare bytes around the class; the helper must return just the
		// class, starting at index 0.
		byte[] xDefineData = new byte[xClassBytes.length + 24];
		System.arraycopy(xClassBytes, 0, xDefineData, 16, xClassBytes.length);

		byte[] xResult = IssprofClassLoaderTransformationHelper.beforeDefineClassCall(
				getClass().getClassLoader(), "com.wm.data.IData", xDefineData, 16, xClassBytes.length, null);

		// The filter rejects IData, so the result equals the class bytes exactly, without the
		// padding.
		assertArrayEquals(xClassBytes, xResult);
	}

}
