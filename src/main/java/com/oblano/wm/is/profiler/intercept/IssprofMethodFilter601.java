/*
 * Profiling filter for IS 6.0 that selects two classes, ServiceManager and InvokeManager, and a
 * public void invoke method on each, taking three parameters on the first and four on the second.
 * The static block builds one MethodMetadata per class name from the parallel argument-type rows.
 * The two filter methods scan these arrays linearly for a match.
 */
package com.oblano.wm.is.profiler.intercept;

import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.profiler.intercept.AbstractProfilerMethodFilter;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.common.AsmTool;

/**
 * In WM 601 calls to more than one method are intercepted
 * ( com.wm.app.b2b.server.ServiceManager as well as com.wm.app.b2b.server.invoke.InvokeManager )
 *
 */
public class IssprofMethodFilter601 extends AbstractProfilerMethodFilter
{
    private static final String[] PROFILED_CLASSNAMES = 
    {	
    	"com.wm.app.b2b.server.ServiceManager", "com.wm.app.b2b.server.invoke.InvokeManager"	
    };
    
    /**
     * Rows are matched to PROFILED_CLASSNAMES by index, so a class added there needs a row here at
     * the same position, or the static block fails with ArrayIndexOutOfBoundsException while the
     * class initializes.
     */
    private static final Type PROFILED_METHODS_ARGTYPES[][] = new Type[][] {
    	/* for ServiceManager.invoke */
    	new Type[] {
    		AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.BaseService"),
    		AsmTool.typeFromAnyClassName("com.wm.data.IData"),
    		Type.getType(boolean.class)
    	},
    		
        /* for InvokeManager.invoke */
    	new Type[]{
    	    AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.BaseService"),
            AsmTool.typeFromAnyClassName("com.wm.data.IData"),
            Type.getType(boolean.class),
            AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.AuditRuntimeInfo")	
        }
    	
    };
    
    private static final MethodMetadata PROFILED_METHODS_METADATA[] =
    	new MethodMetadata[PROFILED_CLASSNAMES.length];

    static {
    	// The array length comes from PROFILED_CLASSNAMES, so each class name yields exactly one
    	// entry.
    	for (int xIdx=0; xIdx < PROFILED_METHODS_METADATA.length; xIdx++) {
    		
    		PROFILED_METHODS_METADATA[xIdx] = 
    			new MethodMetadata(
    					PROFILED_CLASSNAMES[xIdx], // declaringClassName
    					Opcodes.ACC_PUBLIC,             // accessFlags
    					"invoke",                       // methodName
    					Type.getMethodDescriptor(
    							Type.getType(void.class),                         // returnType
    							PROFILED_METHODS_ARGTYPES[xIdx]),                        // argumentTypes
    					new String[0] );                                          // exceptions
    		
    	}
    }
    
    
    protected boolean isProfiledClass ( Type i_classType )
    {
    	boolean xResult = false;
    	for (int xIdx = 0; xIdx < PROFILED_CLASSNAMES.length; xIdx++) {  
  
    		if ( PROFILED_CLASSNAMES[xIdx].equals(i_classType.getClassName()) ) {
    			xResult = true;
    			break;
    		}
    	}
    	return xResult;
    }
    
    protected boolean isProfiledMethod ( MethodMetadata i_metadata )
    {
    	boolean xResult = false;
    	for (int xIdx = 0; xIdx < PROFILED_CLASSNAMES.length; xIdx++) {
    		// Any of the entries may match; the loop stops at the first equal declaration
    		// signature, and the method returns false when none matches.
    		if (PROFILED_METHODS_METADATA[xIdx].equalDeclarationSignature(i_metadata)) {
        		xResult = true;
        		break;
        	}
    	}
        
    	return xResult;
    }

}
