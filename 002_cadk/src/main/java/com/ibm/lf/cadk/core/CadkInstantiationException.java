package com.ibm.lf.cadk.core;

/**
 * Thrown when trying to instantiate a Manager class but there's a 
 * problem preventing it (like the instantiation of CoreDataFactory).
 *
 */
public class CadkInstantiationException extends CadkException {
	/**
	 * Fixed serial version, kept separate from CadkException's own.
	 */
	private static final long serialVersionUID = 1L;
	
    /**
     * Default constructor.
     */
    public CadkInstantiationException() {
    }

    /**
     * Constructor with a cause and message.
     *
     * @param message the description of the reason for this exception.
     * @param cause   a Throwable object that caused this exception.
     */
    public CadkInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with a message.
     *
     * @param message the description of the reason for this exception.
     */
    public CadkInstantiationException(String message) {
        super(message);
    }

    /**
     * Constructor with a cause.
     *
     * @param cause a Throwable object that caused this exception.
     */
    public CadkInstantiationException(Throwable cause) {
        // With a non-null cause, the message becomes cause.toString(), as Throwable(Throwable)
        // defines.
        super(cause);
    }
}
