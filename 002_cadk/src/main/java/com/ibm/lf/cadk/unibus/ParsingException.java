/*
 * UniBusException that Serializer throws on I/O errors or when a buffer it expects is missing. The
 * four constructors only forward to the superclass.
 */
package com.ibm.lf.cadk.unibus;

public class ParsingException extends UniBusException
{
    private static final long serialVersionUID = 1L;

    public ParsingException()
    {
        super();
    }

    public ParsingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ParsingException(String message)
    {
        super(message);
    }

    public ParsingException(Throwable cause)
    {
        super(cause);
    }
}
