package com.ibm.lf.cadk.core;

/**
 * Thrown when a unibus call got no reply in time.
 * This exception is a specialized CadkException.
 * 
 * @see CadkException
 * 
 */
public class TimeoutException extends CadkException {

	/**
	 * Serialization version. Changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * 
	 * @param string the string.
	 */
	public TimeoutException(String string) {
		super(string);
	}
}
