package com.ibm.lf.cadk.crosscomm;

import com.ibm.lf.cadk.core.CadkException;

/**
 * Exception to throw when a local remote function call has an error.
 * 
 */
public class FunctionErrorException extends CadkException {

	/**
	 * Inside FunctionDispatcherImpl.receive, the message of this exception is sent back to the
	 * remote caller as the error text.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor.
	 */
	public FunctionErrorException() {
		// Default constructor.
	}

	/**
	 * Constructor.
	 * 
	 * @param string
	 * @param throwable
	 */
	public FunctionErrorException(String string, Throwable throwable) {
		super(string, throwable);
	}

	/**
	 * Constructor.
	 * 
	 * @param string
	 */
	public FunctionErrorException(String string) {
		super(string);
	}

	/**
	 * Constructor.
	 * 
	 * @param throwable
	 */
	public FunctionErrorException(Throwable throwable) {
		super(throwable);
	}

}
