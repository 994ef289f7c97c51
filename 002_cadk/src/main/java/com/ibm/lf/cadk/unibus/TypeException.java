/*
 * UniBusException for a value whose class has no encoding, thrown by Serializer.primitiveValue and
 * SignatureProcessor.signatureType. The constructors only forward to the superclass.
 */
package com.ibm.lf.cadk.unibus;

public class TypeException extends UniBusException
{
    private static final long serialVersionUID = 1L;

    public TypeException()
    {
        super();
    }

    public TypeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TypeException(String message)
    {
        super(message);
    }

    public TypeException(Throwable cause)
    {
        super(cause);
    }
}
