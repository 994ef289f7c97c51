package com.ibm.lf.cadk.crosscomm;

import com.ibm.lf.cadk.core.CadkException;

/**
 * Exception thrown when the function is already registered.
 * 
 * @see CadkException
 * 
 */
public class FunctionAlreadyRegistered extends CadkException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by registerFunction when a handler with the same function name is already registered.
	 * The existing handler stays in place.
	 */
	public FunctionAlreadyRegistered() {
		// Default constructor.
	}

	/**
	 * Constructor.
	 * 
	 * @param string
	 * @param throwable
	 */
	public FunctionAlreadyRegistered(String string, Throwable throwable) {
		super(string, throwable);
	}

	/**
	 * Constructor.
	 * 
	 * @param string
	 */
	public FunctionAlreadyRegistered(String string) {
		super(string);
	}

	/**
	 * Constructor.
	 * 
	 * @param throwable
	 */
	public FunctionAlreadyRegistered(Throwable throwable) {
		super(throwable);
	}

}
