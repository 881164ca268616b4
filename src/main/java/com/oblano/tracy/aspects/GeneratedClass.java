package com.oblano.tracy.aspects;

/**
 * A class generated while weaving another one, with the loader it is to be defined in.
 */
public class GeneratedClass
{
    /**
     * The array is kept as given, not copied. The class is later defined in this loader.
     */
    public GeneratedClass(ClassLoader loader, String className, byte[] classBytes)
    {
        m_loader     = loader;
        m_className  = className;
        m_classBytes = classBytes;
    }

    public ClassLoader getLoader()
    {
        return m_loader;
    }

    public String getClassName()
    {
        return m_className;
    }

    public byte[] getClassBytes()
    {
        return m_classBytes;
    }


    private final ClassLoader   m_loader;
    private final String        m_className;
    private final byte[]        m_classBytes;
}
