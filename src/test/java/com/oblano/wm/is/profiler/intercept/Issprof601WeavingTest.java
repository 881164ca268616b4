/*
 * Checks that the IS 6.0 helper advises both ServiceManager.invoke and InvokeManager.invoke on one
 * service call, ServiceManager's begin first, with one end recorded for each.
 */
package com.oblano.wm.is.profiler.intercept;

import static org.junit.Assert.assertEquals;

import com.oblano.profiler.intercept.MethodProfilerAspect;
import com.oblano.profiler.intercept.RecordingListener;

import java.util.Arrays;

import org.junit.Test;

import standin.Main;
import standin.PatchedClassLoader;

/**
 * Weaving through the IS 6.0 helper, in a JVM of its own since the first helper sets the filter.
 */
public class Issprof601WeavingTest {

	@Test
	public void serviceManagerAndInvokeManagerAreBothAdvised() throws Throwable {
		RecordingListener xListener = new RecordingListener();
		MethodProfilerAspect.registerInvocationListener(xListener);
		ClassLoader xLoader = new PatchedClassLoader(getClass().getClassLoader(),
				IssprofClassLoaderTransformationHelper601.class.getName(), false);

		Object xOutput = Main.invoke(xLoader, true, IssprofWeavingTest.SERVICE, IssprofWeavingTest.INPUTS);

		assertEquals("{num1=2, num2=3, value=5}", xOutput.toString());
		// ServiceManager.invoke has no receiver, so it prints as null; the InvokeManager begin
		// comes from the shared constant.
		assertEquals(Arrays.asList(
				"begin com.wm.app.b2b.server.ServiceManager.invoke on null with {num1=2, num2=3}, true",
				IssprofWeavingTest.INVOKE_BEGIN, "ended", "ended"), xListener.events);
	}
}
