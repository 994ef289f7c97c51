package com.ibm.lf.cadk.core;

/**
 * Base class for CADK exceptions.
 * <p>
 * Just like the root object is in Java, this is the root object for other CADK
 * exceptions. All CADK exceptions should extend this class and this extended
 * classes are all considered checked, meaning they are enforced on methods that
 * can throw them.
 */
public class CadkException extends Exception {

    /**
     * Fixed serial version. Change it only when serialized instances of an older form must stop
     * deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public CadkException() {
    }

    /**
     * Constructor with a cause and message.
     *
     * @param message the description of the reason for this exception.
     * @param cause   a Throwable object that caused this exception.
     */
    public CadkException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with a message.
     *
     * @param message the description of the reason for this exception.
     */
    public CadkException(String message) {
        super(message);
    }

    /**
     * Constructor with a cause.
     *
     * @param cause a Throwable object that caused this exception.
     */
    public CadkException(Throwable cause) {
        // With a non-null cause, the message becomes cause.toString(), as Throwable(Throwable)
        // defines.
        super(cause);
    }
}
