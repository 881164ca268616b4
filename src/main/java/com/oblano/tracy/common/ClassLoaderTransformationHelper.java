package com.oblano.tracy.common;

import java.security.ProtectionDomain;

/**
 * This class is used to delegate a transformation call to the configured class transformer.
 * 
 */
public class ClassLoaderTransformationHelper {
    /**
     * Written only under the lock in initializeTransformer, but read without it in
     * beforeDefineClassCall.
     */
    private static IClassTransformer m_classTransformer = null;
    /**
     * Stays false while no configuration is found, so every define call retries the lookup until
     * one appears.
     */
    private static boolean m_isTransformerInitialized = false;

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
