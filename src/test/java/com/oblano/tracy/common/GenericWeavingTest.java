/*
 * Exercises ClassLoaderTransformationHelper on its own. The class setup names IssprofMethodFilter
 * through the aspect locator property. One test runs a service call through PatchedClassLoader and
 * checks the recorded begin and end, and the other calls beforeDefineClassCall directly with a
 * ByteBuffer. The profiler is reset after each test so that a registered listener does not carry
 * over.
 */
package com.oblano.tracy.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.oblano.profiler.intercept.MethodProfilerAspect;
import com.oblano.profiler.intercept.RecordingListener;
import com.oblano.tracy.aspects.TracyConfiguration;
import com.oblano.wm.is.profiler.intercept.IssprofMethodFilter;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Main;
import standin.PatchedClassLoader;

/**
 * Weaving through the helper of JarBuilder's generic patch, with the filter named by
 * oblano.tracy.filter; in a JVM of its own, before any configuration is loaded.
 */
public class GenericWeavingTest {

    @BeforeClass
    public static void nameTheFilter() {
        // The property holds the locator's class name, which the configuration loads by name.
        System.setProperty(TracyConfiguration.ASPECTLOCATOR_CLASSNAME_PROPERTY, IssprofMethodFilter.class.getName());
    }

    @After
    public void resetProfiler() {
        MethodProfilerAspect.resetProfiler();
    }

    @Test
    public void filterFromPropertyWeavesInvoke() throws Throwable {
        RecordingListener listener = new RecordingListener();
        MethodProfilerAspect.registerInvocationListener(listener);
        // true makes the loader hand classes to the helper in the ByteBuffer form.
        ClassLoader loader = new PatchedClassLoader(getClass().getClassLoader(),
                ClassLoaderTransformationHelper.class.getName(), true);

        Object output = Main.invoke(loader, false, "pub.math:addInts", new String[] { "num1=2", "num2=3" });

        assertEquals("{num1=2, num2=3, value=5}", output.toString());
        // Only InvokeManager.invoke is advised on this path: one begin on an instance, then one
        // end; arguments 1 and 2 print as the input map and true.
        assertEquals(Arrays.asList("begin com.wm.app.b2b.server.invoke.InvokeManager.invoke"
                + " on com.wm.app.b2b.server.invoke.InvokeManager with {num1=2, num2=3}, true", "ended"),
                listener.events);
    }

    @Test
    public void byteBufferResultHoldsExactlyTheClassFromIndexZero() throws Exception {
        byte[] classBytes;
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("com/wm/data/IData.class")) {
            classBytes = input.readAllBytes();
        }
        // A direct buffer with 16 bytes before the class and 8 after; the limit stays at the
        // capacity, so remaining() is 8 more than the class length and only the length argument
        // bounds the class.
        ByteBuffer defineData = ByteBuffer.allocateDirect(classBytes.length + 24);
        defineData.position(16);
        defineData.put(classBytes);
        defineData.position(16);

        ByteBuffer result = ClassLoaderTransformationHelper.beforeDefineClassCall(getClass().getClassLoader(),
                "com.wm.data.IData", defineData, 16, classBytes.length, null);

        // The result must start at index 0 and hold exactly the class bytes, whatever offset the
        // input had.
        assertEquals(0, result.position());
        byte[] resultBytes = new byte[result.remaining()];
        result.get(resultBytes);
        assertArrayEquals(classBytes, resultBytes);
        // The caller's buffer position must be left where it was.
        assertEquals(16, defineData.position());
    }
}
