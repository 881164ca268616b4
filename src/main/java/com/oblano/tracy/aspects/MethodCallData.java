/*
 * Hands a join point to listeners as call data: each getter asks the wrapped join point again on
 * every call, and nothing is cached here.
 */
package com.oblano.tracy.aspects;

import com.oblano.tracy.aspects.execution.IArroundMethodExecutionJoinpoint;

/**
 * The call data of a join point.
 */
public class MethodCallData
implements IMethodCallData
{
    public MethodCallData(IArroundMethodExecutionJoinpoint joinpoint)
    {
        m_joinpoint = joinpoint;
    }

    public MethodMetadata getMethodMetadata()
    {
        return m_joinpoint.getMethodMetadata();
    }

    public Object[] getArguments()
    {
        return m_joinpoint.getArguments();
    }

    public Object getInstance()
    {
        return m_joinpoint.getInstance();
    }


    private final IArroundMethodExecutionJoinpoint m_joinpoint;
}
