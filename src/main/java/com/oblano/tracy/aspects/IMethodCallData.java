package com.oblano.tracy.aspects;

/**
 * What a listener learns of an advised call.
 */
public interface IMethodCallData
{
    /**
     * The advised method's metadata, not the receiver's runtime class.
     */
    MethodMetadata getMethodMetadata();

    /**
     * @return the call's arguments, primitives boxed
     */
    Object[] getArguments();

    /**
     * @return the receiver, or null for a static method
     */
    Object getInstance();
}
