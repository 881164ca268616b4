package com.oblano.tracy.common;

/**
 * Represents the top most interface for any class that is able to transform class loaded
 * through a <CODE>ClassLoader</CODE>.
 * 
 * @see ClassLoader
 * 
 */
public interface IClassTransformer
{
    /**
     * Modifies the byte codes representing the class that is being loaded.
     * 
     * @param aClassLoader the associated ClassLoader
     * @param aClassName the name of the class to transform.
     * @param aClassBytes the byte codes representing the class being loaded
     * @return the byte codes representing the transformed class.
     */
    byte[] transformedClassBytes(ClassLoader aClassLoader, String aClassName, byte[] aClassBytes);
}
