package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.core.CadkException;

/**
 * Exception thrown when the position to create a link is invalid.
 */
public class InvalidLinkPosition extends CadkException {
    /** Serial Version ID */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an object.
     */
    public InvalidLinkPosition() {
    }

    /**
     * Creates an object
     * 
     * @param message   Message describing the error.
     * @param cause     Original Throwable that originated the exception.
     */
    public InvalidLinkPosition(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates an object
     * 
     * @param message   Message describing the error.
     */
    public InvalidLinkPosition(String message) {
        // UIManagerImpl throws this with a message whenever a link position is below 1, before any
        // remote call is made. As a CadkException it fits the throws clauses of UIManager.
        super(message);
    }

    /**
     * Creates an object
     * 
     * @param cause     Original Throwable that originated the exception.
     */
    public InvalidLinkPosition(Throwable cause) {
        super(cause);
    }

}
