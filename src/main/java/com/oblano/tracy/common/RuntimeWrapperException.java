/*
 * Turns any Throwable into an unchecked exception, as ClassTool.defineClass does with reflection
 * failures. Apart from getMessage, each reporting method passes through to the wrapped throwable,
 * so printed traces and text show the original error rather than this wrapper.
 */
package com.oblano.tracy.common;

import java.io.PrintStream;
import java.io.PrintWriter;

public class RuntimeWrapperException extends RuntimeException
{

    private static final long serialVersionUID = -7757137573869131125L;

    public RuntimeWrapperException(Throwable throwable)
    {
        m_throwable = throwable;
        // The message is taken from the wrapped throwable here, so a null throwable throws
        // NullPointerException.
        m_message = throwable.getMessage();
    }

    public RuntimeWrapperException(String message, Throwable throwable)
    {
        m_throwable = throwable;
        m_message = message;
    }

    public Throwable getCause()
    {
        return m_throwable;
    }

    public String getLocalizedMessage()
    {
        // Unlike getMessage, this ignores any message given to the two-argument constructor.
        return m_throwable.getLocalizedMessage();
    }

    public String getMessage()
    {
        return m_message;
    }

    public void printStackTrace()
    {
        m_throwable.printStackTrace();
    }

    public void printStackTrace(PrintStream ps)
    {
        m_throwable.printStackTrace(ps);
    }

    public void printStackTrace(PrintWriter pw)
    {
        m_throwable.printStackTrace(pw);
    }

    public String toString()
    {
        return m_throwable.toString();
    }

    private final String m_message;

    private final Throwable m_throwable;
}
