// Stand-in for the Integration Server's service manager, not the real class: see the README.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;

/**
 * Hands a service call to the invocation manager.
 */
public class ServiceManager {
    public static IData invoke(BaseService service, IData pipeline, boolean validate) {
        return new InvokeManager().invoke(service, pipeline, validate, new AuditRuntimeInfo());
    }
}
