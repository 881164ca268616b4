package com.oblano.tracy.common;

import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

/**
 * This class is used to delegate a transformation call to the configured class transformer.
 * 
 */
public class ClassLoaderTransformationHelper {
    /**
     * Written only under the lock in initializeTransformer, but read without it in
     * beforeDefineClassCall; volatile so that the reading thread sees the write.
     */
    private static volatile IClassTransformer m_classTransformer = null;
    /**
     * Stays false while no configuration is found, so every define call retries the lookup until
     * one appears.
     */
    private static volatile boolean m_isTransformerInitialized = false;

    /**
     * Build a copy of the class then transform it.
     * 
     * @param classLoader
     * @param className
     * @param classData
     * @param offset
     * @param length
     * @param protdomain
     * @return the transformed class, or the copy if no transformer is available or transforming failed
     */
    public static byte[] beforeDefineClassCall( ClassLoader classLoader, String className, byte[] classData, int offset, int length, ProtectionDomain protdomain ) {
        // If not already checked lookup the transformer service
        if ( !m_isTransformerInitialized )
            initializeTransformer();

        // Only the classData slice from offset to offset plus length is copied. The transformer
        // and callers always get a zero-based array of exactly length bytes.
        byte[] copyOfClass = new byte[length];
        System.arraycopy( classData, offset, copyOfClass, 0, length );

        if ( m_classTransformer == null )
            return copyOfClass;

        try {
            return m_classTransformer.transformedClassBytes( classLoader, className, copyOfClass );
        } catch ( Throwable yuck ) {
            TracyLog.error( "Error transforming class " + className + ':', yuck );
            // Stay transparent and return the original.
        }

        return copyOfClass;
    }

    /**
     * Form for the define calls that take the protection domain untyped.
     */
    public static byte[] beforeDefineClassCall( ClassLoader classLoader, String className, byte[] classData, int offset, int length, Object protdomain ) {
        return beforeDefineClassCall( classLoader, className, classData, offset, length, (ProtectionDomain) protdomain );
    }

    /**
     * Form for the ByteBuffer define call: offset and length count from the start of the buffer,
     * whatever its position. The result is a direct buffer that holds exactly the class, from
     * index 0, so it can be read from offset 0 for remaining() bytes; the input is not moved.
     */
    public static ByteBuffer beforeDefineClassCall( ClassLoader classLoader, String className, ByteBuffer classData, int offset, int length, ProtectionDomain protdomain ) {
        ByteBuffer wholeBuffer = classData.duplicate();
        wholeBuffer.clear();
        byte[] bufferBytes = new byte[wholeBuffer.remaining()];
        wholeBuffer.get( bufferBytes );

        byte[] classBytes = beforeDefineClassCall( classLoader, className, bufferBytes, offset, length, protdomain );
        ByteBuffer result = ByteBuffer.allocateDirect( classBytes.length );
        result.put( classBytes );
        result.flip();
        return result;
    }

    /**
     * Use the configuration from the ConfigurationLocator as the transformer, if one is available.
     */
    private static synchronized void initializeTransformer() {
        // Checked again under the lock so that concurrent first callers look up the configuration
        // only once.
        if ( !m_isTransformerInitialized ) {
            ITracyConfiguration config = ConfigurationLocator.getConfiguration();
            if ( config != null ) {
                m_classTransformer = config;
                m_isTransformerInitialized = m_classTransformer != null;
            }
        }
    }
}
