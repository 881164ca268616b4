/*
 * Variant of IssprofClassLoaderTransformationHelper for IS 6.0 servers that sends class bytes
 * through the Tracy ClassLoaderTransformationHelper after making sure a Tracy configuration names
 * IssprofMethodFilter601 as its aspect locator. It offers only byte[] entry points: the Object
 * overload casts its protection domain and forwards, and the ProtectionDomain overload runs
 * initialize() while the static flag is false before delegating.
 */
package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.aspects.TracyConfiguration;
import com.oblano.tracy.common.ClassLoaderTransformationHelper;
import com.oblano.tracy.common.ConfigurationLocator;
import com.oblano.tracy.common.ITracyConfiguration;
import com.oblano.tracy.common.TracyLog;

import java.security.ProtectionDomain;

/**
 * This class replicates IssprofClassLoaderTransformationHelper (does not extend it);
 * it is the variant used for IS 6.0 servers.
 *
 */
public class IssprofClassLoaderTransformationHelper601
{

    private static final String LOG_TRACE_PREFIX = "IssprofClassLoaderTransformationHelper601";

    private static final String ASPECT_LOCATOR_CLASSNAME =
    	IssprofMethodFilter601.class.getName();

	/**
	 * Read without a lock by beforeDefineClassCall and rechecked inside the synchronized
	 * initialize().
	 */
	private static boolean m_isInitialized;
    
    static {
    	initialize();
    	// Resetting the flag after the class-load run makes the first beforeDefineClassCall run
    	// initialize() once more.
    	m_isInitialized = false;
    }
    
    public static byte[] beforeDefineClassCall ( ClassLoader    i_loader,
            String         i_className,
            byte[]         i_classBytes,
            int            i_offset,
            int            i_length,
            Object         i_protDomain )
		{
			// Throws ClassCastException if the protection domain is not a ProtectionDomain; null
			// is passed on.
			return beforeDefineClassCall ( i_loader, i_className, i_classBytes, i_offset, i_length,
			(ProtectionDomain) i_protDomain );
		}
   public static byte[] beforeDefineClassCall (
                                                ClassLoader      i_caller,
                                                String           i_className,
                                                byte[]           i_classBytes,
                                                int              i_offset,
                                                int              i_length,
                                                ProtectionDomain i_protDomain )
    {
        
        if ( ! m_isInitialized ) {
        	initialize();
        }
      	
        // The bytes, offset and length go to the Tracy helper unchanged, and its result is
        // returned as is.
        return ClassLoaderTransformationHelper.beforeDefineClassCall (
                i_caller, i_className, i_classBytes, i_offset, i_length, i_protDomain );
    }
    

    
    private static synchronized void initialize()
    {
        if ( m_isInitialized ) {
            return;
        }

        // Set before the work, so a failure caught below is only logged, and later calls skip
        // initialize() while the flag stays true.
        m_isInitialized = true;
        TracyLog.trace("IssprofClassLoaderTransformationHelper601 .initialize() - BEGIN");

        try {
            if ( ! ConfigurationLocator.isConfigurationInitialized() ) {
                TracyConfiguration cfg =  new TracyConfiguration();
                TracyLog.trace("IssprofClassLoaderTransformationHelper601 .initialize() - cfg = "+cfg.logInstanceDesc());
                ConfigurationLocator.setConfiguration(cfg);
            }

            ITracyConfiguration cfg = ConfigurationLocator.getConfiguration();
            // Applied to the registered configuration whether it was just created or already
            // existed.
            cfg.setAspectLocatorClassName(ASPECT_LOCATOR_CLASSNAME);
            
            TracyLog.trace("IssprofClassLoaderTransformationHelper601 .initialize() - configuration was successfully assigned");
        }
        catch ( Throwable e ) {
            TracyLog.warn("IssprofClassLoaderTransformationHelper601 .initialize() - Exception: "+e);
        }
        finally {
            TracyLog.trace("IssprofClassLoaderTransformationHelper601 .initialize() - END");
        }
    }


} /* End-of-class */
