/*
 * Passes class bytes that a class loader is about to define through the Tracy
 * ClassLoaderTransformationHelper and returns the transformed bytes, first making sure a Tracy
 * configuration exists and names IssprofMethodFilter as its aspect locator. The Object overload
 * only casts its protection domain and forwards to the byte[] overload. The ByteBuffer overload
 * copies the buffer into an array, sends it down the same byte[] path and wraps the result in a
 * new direct buffer. The byte[] and ByteBuffer overloads share the static m_isInitialized flag,
 * and each runs initialize() while that flag is false.
 */
package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.aspects.TracyConfiguration;
import com.oblano.tracy.common.ClassLoaderTransformationHelper;
import com.oblano.tracy.common.ConfigurationLocator;
import com.oblano.tracy.common.ITracyConfiguration;
import com.oblano.tracy.common.TracyLog;

import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

/**
 * Classloader-related machinery.
 *
 */

public class IssprofClassLoaderTransformationHelper
{
    private static final String LOG_TRACE_PREFIX = "IssprofClassLoaderTransformationHelper";
    private static final String ASPECT_LOCATOR_CLASSNAME =
            IssprofMethodFilter.class.getName();
    /**
     * Set by initialize() before its work runs and read without a lock by the transform methods;
     * initialize() rechecks it under the class lock, so concurrent first calls configure only
     * once.
     */
    private static boolean m_isInitialized;
    
    static {
    	initialize();
    	// Clearing the flag after the class-load run means the first beforeDefineClassCall runs
    	// initialize() again, setting the aspect locator name a second time on whatever
    	// configuration is registered by then.
    	m_isInitialized = false;
    }

    /**
     * Hands the class bytes to the Tracy transformation before the class is defined.
     */
    public static byte[] beforeDefineClassCall ( ClassLoader    i_loader,
                                                 String         i_className,
                                                 byte[]         i_classBytes,
                                                 int            i_offset,
                                                 int            i_length,
                                                 Object         i_protDomain )
    {
        // A protection domain of any other type fails here with ClassCastException; null passes
        // through as a null ProtectionDomain.
        return beforeDefineClassCall ( i_loader, i_className, i_classBytes, i_offset, i_length,
                                       (ProtectionDomain) i_protDomain );
    }

    public static byte[] beforeDefineClassCall ( ClassLoader      i_loader,
                                                 String           i_className,
                                                 byte[]           i_classBytes,
                                                 int              i_offset,
                                                 int              i_length,
                                                 ProtectionDomain i_protDomain )
    {
    	
    	TracyLog.trace ( "on (byte[])IssprofClassLoaderTransformationHelper.beforeDefineClassCall(..., byte[], ...)" );
        
        if ( ! m_isInitialized ) {
        	initialize();
        }
      	
        return ClassLoaderTransformationHelper.beforeDefineClassCall (
                i_loader, i_className, i_classBytes, i_offset, i_length, i_protDomain );
    }
    
    public static ByteBuffer beforeDefineClassCall (
    		ClassLoader i_caller,
    		String i_className,
    		ByteBuffer byteBuffer,
    		int offset,
    		int length,
    		ProtectionDomain i_protDomain
    )
    {
    	TracyLog.trace("on (ByteBuffer)IssprofClassLoaderTransformationHelper.beforeDefineClassCall(..., ByteBuffer, ...)");
        
        if ( ! m_isInitialized ) {
        	initialize();
        }
		TracyLog.debug ("   (INPUT ByteBuffer) "+byteBuffer+"\n"+ 
				"   pos="+byteBuffer.position()+" rem="+byteBuffer.remaining());
        
    	ByteBuffer xResult = byteBuffer;
        // The caller's position is saved so the input can be left at it afterwards.
        int xStartingPosition = byteBuffer.position();
        
        try {
        	// The copy covers the buffer from index 0 up to its limit, not just position..limit, so
        	// offset and length keep their meaning against the copied array.
        	byteBuffer.rewind();
        	// Example: with limit 1200 and position 200, all 1200 bytes are copied, and get()
        	// leaves the input at position 1200 until it is reset below.
        	byte[] xByteCopy= new byte[byteBuffer.limit()];
        	byteBuffer.get(xByteCopy);
    	
        	xByteCopy = ClassLoaderTransformationHelper.beforeDefineClassCall (
        			i_caller, i_className, xByteCopy, offset, length, i_protDomain );
        
        	//  ..and then return a fresh direct buffer of exactly the transformed length, so a
        	// class that weaving lengthens fits in it
        	ByteBuffer xAux = ByteBuffer.allocateDirect(xByteCopy.length);
        	ByteBuffer xTransformedBuffer = ByteBuffer.wrap(xByteCopy);
        	xTransformedBuffer.rewind();
        	// The result holds the class from index 0 and stays at position 0, since the patched
        	// call reads it from offset 0 for remaining() bytes.
        	xAux.put (xTransformedBuffer).rewind();
        	// If the transformation returns 1350 bytes, the result has capacity 1350, position 0
        	// and remaining() 1350.
        	xResult = xAux;
        	
        	// must reset input buffer accordingly
        	byteBuffer.rewind().position(xStartingPosition);

        	TracyLog.debug ("   (OUTPUT ByteBuffer) "+xResult+"\n"+ 
        			"   pos="+xResult.position()+" rem="+xResult.remaining());
        }
        catch ( Throwable e ) {
        	
        	TracyLog.error(LOG_TRACE_PREFIX,e);
            byteBuffer.rewind().position(xStartingPosition);
            // Any failure, including one thrown by the transformation, gives back the caller's own
            // buffer at its original position, so the caller receives its untransformed bytes.
            xResult = byteBuffer;
        }

        return xResult;
    	
    }

    
    private static synchronized void initialize()
    {
        if ( m_isInitialized ) {
            return;
        }

        // Set before the work, so a failure inside the try is only logged as a warning and is not
        // retried while the flag stays true.
        m_isInitialized = true;
        TracyLog.trace("IssprofClassLoaderTransformationHelper.initialize() - BEGIN");

        try {
            // An existing configuration is kept; a fresh TracyConfiguration is registered only
            // when none is initialized, and either way the aspect locator name is then set on the
            // registered one.
            if ( ! ConfigurationLocator.isConfigurationInitialized() ) {
                TracyConfiguration cfg =  new TracyConfiguration();
                TracyLog.trace("IssprofClassLoaderTransformationHelper.initialize() - cfg = "+cfg.logInstanceDesc());
                ConfigurationLocator.setConfiguration(cfg);
            }

            ITracyConfiguration cfg = ConfigurationLocator.getConfiguration();
            cfg.setAspectLocatorClassName(ASPECT_LOCATOR_CLASSNAME);
            
            TracyLog.trace("IssprofClassLoaderTransformationHelper.initialize() - configuration was successfully assigned");
        }
        catch ( Throwable e ) {
            TracyLog.warn("IssprofClassLoaderTransformationHelper.initialize() - Exception: "+e);
        }
        finally {
            TracyLog.trace("IssprofClassLoaderTransformationHelper.initialize() - END");
        }
    }

} /* End-of-class */
