package com.zentatec.endpoint;

import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceEndpointFactory
{
	/**
	 * Creates a service endpoint for accessing a specific service.
	 * @param tag the unique service tag
	 * @param inputStream
	 * @param outputStream
	 * @param client must be true if this is running on the client end
	 */
	public Endpoint createServiceEndpoint (String tag, InputStream inputStream, OutputStream outputStream, boolean client);
}
