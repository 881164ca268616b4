// Stand-in for the Integration Server's invocation manager, not the real class: see the README.
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;

/**
 * Runs a service on a pipeline and gives the pipeline back with the service's output.
 */
public class InvokeManager {
    public IData invoke(BaseService service, IData pipeline, boolean validate, AuditRuntimeInfo auditInfo) {
        service.execute(pipeline);
        return pipeline;
    }
}
