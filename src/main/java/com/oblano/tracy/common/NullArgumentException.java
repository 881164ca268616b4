package com.oblano.tracy.common;

/**
 * Exception that indicates null was passed as the value of an argument to a method
 * 
 */
public class NullArgumentException extends IllegalArgumentException
{
    // /////////////
    // Fields
    // /////////////

    /**
     * @serial Defines the serial version UID.
     */
    private static final long serialVersionUID = -7099731159269934963L;

    // //////////////////
    // Methods
    // //////////////////

    /**
     * Constructs a <CODE>NullArgumentException</CODE> with the specified detail message.
     * A detail message is a String that describes this particular exception.
     * 
     * @param argumentName the offending argument name.
     */
    public NullArgumentException(String argumentName)
    {
        // Example: "name" gives the message "name must NOT be null.".
        super(argumentName + " must NOT be null.");
    }
}
