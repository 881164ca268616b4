package com.oblano.tracy.aspects;

import com.oblano.tracy.aspects.execution.ArroundMethodExecutionTransformer;
import com.oblano.tracy.common.IClassTransformer;

/**
 * Weaves the advices that the aspect locator finds; a class that the locator's filter rejects is
 * given back unchanged, without being parsed.
 */
public class AdviceTransformer
implements IClassTransformer
{
    public AdviceTransformer(IAspectLocator aspectLocator, IClassDumper classDumper)
    {
        m_aspectLocator = aspectLocator;
        // The one locator both rejects classes by name here and picks each method's advice in the
        // execution transformer.
        m_arroundMethodExecutionTransformer = new ArroundMethodExecutionTransformer(aspectLocator, classDumper);
    }

    public byte[] transformedClassBytes(ClassLoader classLoader, String className, byte[] classBytes)
    {
        // A rejected class is returned as the very same array, unparsed. The filter sees only the
        // name.
        if (!m_aspectLocator.isAdviceCandidateClass(className)) {
            return classBytes;
        }
        return m_arroundMethodExecutionTransformer.transformedClassBytes(classLoader, className, classBytes);
    }


    private final IAspectLocator                    m_aspectLocator;
    private final ArroundMethodExecutionTransformer m_arroundMethodExecutionTransformer;
}
