package com.ibm.lf.cadk.core;

/**
 * This class is used in the Manager factory to indicate that the
 * addon name argument passed in is invalid.
 * <p>
 * <p>CORE API</p>
 * 
 */
public class InvalidAddonName extends CadkException {

    /**
     * UID.
     */
    protected static final long serialVersionUID = 1L;

    /**
     * Constructs a new exception with <code>null</code> as its detail message.
     */
    public InvalidAddonName() {
    	
    	super();
    }

    /**
     * Constructs a new exception with the specified detail message and cause. <p/> Note that the detail message
     * associated with <code>cause</code> is <i>not</i> automatically incorporated into this exception's detail
     * message.
     * @param message
     *            The detail message (which is saved for later retrieval by the {@link #getMessage()} method)
     * @param cause
     *            The cause (which is saved for later retrieval by the {@link #getCause()} method). (A {@code null}
     *            value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public InvalidAddonName(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new exception with the specified detail message.  The cause is not initialized, and may subsequently
     * be initialized by a call to {@link #initCause}.
     *
     * @param message
     *            The detail message (which is saved for later retrieval by the {@link #getMessage()} method)
     */
    public InvalidAddonName(final String message) {
        super(message);
    }

    /**
     * Constructs a new exception with the specified cause and a detail message of <tt>(cause==null ? null : cause.toString())</tt> (which typically contains the class
     * and detail message of <tt>cause</tt>). This constructor is useful for exceptions that are little more than
     * wrappers for other throwables (for example, {@link java.security.PrivilegedActionException}).
     *
     * @param cause
     *            The cause (which is saved for later retrieval by the {@link #getCause()} method). (A {@code null}
     *            value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public InvalidAddonName(final Throwable cause) {
        super(cause);
    }

}
