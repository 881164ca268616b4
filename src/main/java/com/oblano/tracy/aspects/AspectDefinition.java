package com.oblano.tracy.aspects;

/**
 * Names an advice: a public static method of the aspect class that takes the join point and
 * returns an Object.
 */
public class AspectDefinition
{
    /**
     * Neither argument is checked or resolved here.
     */
    public AspectDefinition(Class aspectClass, String aspectMethodName)
    {
        m_aspectClass      = aspectClass;
        m_aspectMethodName = aspectMethodName;
    }

    public Class getAspectClass()
    {
        return m_aspectClass;
    }

    public String getAspectMethodName()
    {
        return m_aspectMethodName;
    }


    private final Class     m_aspectClass;
    private final String    m_aspectMethodName;
}
