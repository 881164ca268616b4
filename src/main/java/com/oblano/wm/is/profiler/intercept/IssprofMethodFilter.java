/*
 * Tells the Tracy profiler which class and method to instrument. A class is selected when its
 * dotted name equals com.wm.app.b2b.server.invoke.InvokeManager, and a method when its metadata
 * has the same declaration signature as the single public void invoke entry built from
 * PROFILED_METHOD_ARGTYPES.
 */
package com.oblano.wm.is.profiler.intercept;

import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.profiler.intercept.AbstractProfilerMethodFilter;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.common.AsmTool;

public class IssprofMethodFilter extends AbstractProfilerMethodFilter
{
    private static final String PROFILED_CLASSNAME = "com.wm.app.b2b.server.invoke.InvokeManager";

    /**
     * Order matters: these four types become the parameter list of the method descriptor below,
     * with boolean encoded as Z.
     */
    private static final Type[] PROFILED_METHOD_ARGTYPES = 
    {
    	AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.BaseService"),
        AsmTool.typeFromAnyClassName("com.wm.data.IData"),
        Type.getType(boolean.class),
        AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.AuditRuntimeInfo")
    };

    /**
     * Matches only a public void invoke(BaseService, IData, boolean, AuditRuntimeInfo). Overloads
     * with other parameter lists are not profiled.
     */
    private static final MethodMetadata PROFILED_METHOD_METADATA = new MethodMetadata(
            PROFILED_CLASSNAME, // declaringClassName
            Opcodes.ACC_PUBLIC,             // accessFlags
            "invoke",                       // methodName
            Type.getMethodDescriptor(
                    Type.getType(void.class),                         // returnType
                    PROFILED_METHOD_ARGTYPES),                        // argumentTypes
            new String[0] );                                          // exceptions

    protected boolean isProfiledClass ( Type i_classType )
    {
        // Type.getClassName() yields the dotted form, so the comparison uses dots, not the
        // slash-separated internal name.
        return PROFILED_CLASSNAME.equals(i_classType.getClassName());
    }
    
    protected boolean isProfiledMethod ( MethodMetadata i_metadata )
    {
        return PROFILED_METHOD_METADATA.equalDeclarationSignature(i_metadata);
    }

}
