package com.oblano.tracy.cloader;

import com.oblano.tracy.common.IClassTransformer;

/**
 * <p>
 * NoOpClassTransformer Class. Creates and keep a single "pass through" 
 * class transformer instance.
 * </p>
 * 
 */
public class NoOpClassTransformer implements IClassTransformer {
    
    /**
     * This is a shared stateless instance; the constructor is protected so that subclasses are
     * still possible.
     */
    public static final NoOpClassTransformer INSTANCE = new NoOpClassTransformer();

    protected NoOpClassTransformer(){
        // singleton instance
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.oblano.tracy.common.IClassTransformer#initialize()
     */
    public void initialize() {
        // no op
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.oblano.tracy.common.IClassTransformer#transformedClassBytes(java
     * .lang.ClassLoader, java.lang.String, byte[])
     */
    public byte[] transformedClassBytes(ClassLoader loadingClassloader, String className,
            byte[] classBytes) {
        // Returns the same array reference unchanged, including null.
        return classBytes; // no change to the passed in class bytes
    }

}
