package com.zentatec.ssl;

/**
 * This exception wraps up any of the runtime errors that can occur when acquiring
 * the SSLContext, or any derivate objects.
 */
public class SSLContextException extends Exception
{
	public SSLContextException(String m)
	{
		super(m);
	}

	/**
	 * Keeps the underlying failure as the cause, so it is logged and rethrown along with this
	 * message.
	 */
	public SSLContextException(String m, Throwable t)
	{
		super(m, t);
	}
}
