package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.core.CadkException;

/**
 * User manager related exception.  If there is a problem with a create, set,
 * or delete request this exception will be thrown.  Unless there is another
 * problem like a parsing or communication error.  For those exceptions,
 * CadkException will be thrown.
 * @see CadkException
 */
public class UserException extends CadkException {
	/**
	 * Fixed serialization id, because exceptions are Serializable.
	 */
	private static final long serialVersionUID = 1L;
	
	/** Create a new UserException. */
	public UserException() {
	}

	/**
	 * Create a new UserException with a specific message and a root cause.
	 * @param message description of the exception.
	 * @param cause root cause of the exception.
	 */
	public UserException(String message, Throwable cause) {
		// Both values are handed to CadkException unchanged.
		super(message, cause);
	}

	/**
	 * Create a new UserException with a specific message.
	 * @param message description of the exception.
	 */
	public UserException(String message) {
		super(message);
	}

	/**
	 * Create a new UserException with a specific root cause.
	 * @param cause root cause of the exception.
	 */
	public UserException(Throwable cause) {
		super(cause);
	}
}
