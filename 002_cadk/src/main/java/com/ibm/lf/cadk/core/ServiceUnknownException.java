package com.ibm.lf.cadk.core;

/**
 * Throws exception if service is not recognized. 
 * This exception is a specialized CadkException.
 * 
 * @see CadkException
 * 
 */
public class ServiceUnknownException extends CadkException {

	/**
	 * Serialization version. Changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor.
	 */
	public ServiceUnknownException() {
	}

	/**
	 * Complete constructor.
	 * 
	 * @param string the string.
	 * @param e an exception.
	 */
	public ServiceUnknownException(String string, Throwable e) {
		// All constructors pass their arguments unchanged to CadkException.
		super(string, e);
	}

	/**
	 * Constructor.
	 * 
	 * @param string the string.
	 */
	public ServiceUnknownException(String string) {
		super(string);
	}

	/**
	 * Constructor.
	 * 
	 * @param e an exception.
	 */
	public ServiceUnknownException(Throwable e) {
		super(e);
	}
}
