package com.oblano.tracy.aspects;

/**
 * Tells, from its name alone, whether a class may hold advised methods, so that the other classes
 * are not parsed at all.
 */
public interface IAdviceCandidateClassFilter
{
    /**
     * @param className the class name, with '/' or '.' separators; may be null
     * @return false when no method of the class can be advised
     */
    boolean isAdviceCandidateClass(String className);
}
