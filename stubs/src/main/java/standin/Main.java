// Stand-in for the Integration Server running a service, not the real server: see the README.
package standin;

import java.lang.reflect.InvocationTargetException;

/**
 * Loads the IS stand-in classes through the patched loader, invokes a service through
 * InvokeManager.invoke and through ServiceManager.invoke, and prints each output pipeline.
 * <p>
 * Usage: <code>standin.Main [-helper &lt;class&gt;] [-bytebuffer] &lt;service&gt; [name=value ...]</code>.
 * Without -helper the helper is the one that IssprofJarBuilder picks for the IS version of
 * <code>-Dwm.server.init</code>.
 */
public class Main {
    private static final String HELPER_CLASSNAME =
            "com.oblano.wm.is.profiler.intercept.IssprofClassLoaderTransformationHelper";
    private static final String HELPER601_CLASSNAME = HELPER_CLASSNAME + "601";

    public static void main(String[] args) throws Throwable {
        String helperClassName = null;
        boolean isByteBuffer = false;
        int index = 0;
        while (index < args.length && args[index].startsWith("-")) {
            String option = args[index++];
            if (option.equals("-bytebuffer")) {
                isByteBuffer = true;
            } else if (option.equals("-helper") && index < args.length) {
                helperClassName = args[index++];
            } else {
                exitWithUsage();
            }
        }
        if (index >= args.length) {
            exitWithUsage();
        }
        if (helperClassName == null) {
            helperClassName = helperForServerVersion();
        }

        ClassLoader loader = new PatchedClassLoader(Main.class.getClassLoader(), helperClassName, isByteBuffer);
        String service = args[index];
        String[] inputs = new String[args.length - index - 1];
        System.arraycopy(args, index + 1, inputs, 0, inputs.length);
        System.out.println("InvokeManager.invoke: " + invoke(loader, false, service, inputs));
        System.out.println("ServiceManager.invoke: " + invoke(loader, true, service, inputs));
    }

    private static void exitWithUsage() {
        System.err.println("Usage: standin.Main [-helper <class>] [-bytebuffer] <service> [name=value ...]");
        System.exit(1);
    }

    /**
     * Invokes the service on a new pipeline holding the inputs.
     *
     * @param loader the loader of the IS classes
     * @param throughServiceManager true for ServiceManager.invoke, false for InvokeManager.invoke
     * @param inputs name=value pairs
     * @return the output pipeline
     * @throws Throwable what the invocation throws
     */
    public static Object invoke(ClassLoader loader, boolean throughServiceManager, String service, String[] inputs)
            throws Throwable {
        Class<?> serviceClass = loader.loadClass("com.wm.app.b2b.server.BaseService");
        Class<?> pipelineClass = loader.loadClass("com.wm.data.IData");
        Object pipeline = pipelineClass.newInstance();
        for (int i = 0; i < inputs.length; i++) {
            int separator = inputs[i].indexOf('=');
            pipelineClass.getMethod("put", String.class, Object.class)
                    .invoke(pipeline, inputs[i].substring(0, separator), inputs[i].substring(separator + 1));
        }
        Object serviceObject = serviceClass.getConstructor(String.class).newInstance(service);
        try {
            if (throughServiceManager) {
                return loader.loadClass("com.wm.app.b2b.server.ServiceManager")
                        .getMethod("invoke", serviceClass, pipelineClass, boolean.class)
                        .invoke(null, serviceObject, pipeline, Boolean.TRUE);
            }
            Class<?> auditClass = loader.loadClass("com.wm.app.b2b.server.AuditRuntimeInfo");
            Class<?> invokeManagerClass = loader.loadClass("com.wm.app.b2b.server.invoke.InvokeManager");
            return invokeManagerClass.getMethod("invoke", serviceClass, pipelineClass, boolean.class, auditClass)
                    .invoke(invokeManagerClass.newInstance(), serviceObject, pipeline, Boolean.TRUE, auditClass.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * As IssprofJarBuilder picks it: the 6.0 helper for an IS 6.0.x, the other one for any other
     * version.
     */
    private static String helperForServerVersion() throws Exception {
        String version = (String) Class.forName("com.oblano.wm.is.config.ServerInfo")
                .getMethod("getServerVersion").invoke(null);
        return version.startsWith("6.0") ? HELPER601_CLASSNAME : HELPER_CLASSNAME;
    }
}
