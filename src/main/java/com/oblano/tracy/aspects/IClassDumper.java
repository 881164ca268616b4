package com.oblano.tracy.aspects;

/**
 * Receives the classes that the weaving generates, so they can be kept for inspection.
 */
public interface IClassDumper
{
    /**
     * @param bytes the generated class bytes
     * @param internalClassName the class name, with '/' or '.' separators
     */
    void dumpClass(byte[] bytes, String internalClassName);
}
