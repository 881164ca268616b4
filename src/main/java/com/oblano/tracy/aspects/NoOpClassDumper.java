/*
 * Class dumper that discards every class it is given, shared as a singleton when no dump directory
 * is configured.
 */
package com.oblano.tracy.aspects;

public class NoOpClassDumper
implements IClassDumper
{
    public void dumpClass(byte[] bytes, String internalClassName)
    {
        // Do nothing
    }

    public static final NoOpClassDumper INSTANCE = new NoOpClassDumper();

    private NoOpClassDumper()
    {
        // Do nothing
    }
}
