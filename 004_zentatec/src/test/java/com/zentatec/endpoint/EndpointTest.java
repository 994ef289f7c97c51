/*
 * Runs two Endpoint instances against each other over a pair of pipes in one JVM, with the
 * server's overridden authorizeImpl capturing the username it receives so the test can compare it
 * with what the client sent.
 */
package com.zentatec.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

/** An argument travels as one escaped ASCII line and arrives whole. */
public class EndpointTest
{
	@Test(timeout = 10000)
	public void nonAsciiMultiLineArgumentArrivesWhole() throws Exception
	{
		// Each piped input stream is fed by the PipedOutputStream handed to the opposite endpoint,
		// so what one side writes, the other reads.
		PipedInputStream toServer = new PipedInputStream();
		PipedInputStream toClient = new PipedInputStream();
		final String[] got = new String[1];
		final Endpoint server = new Endpoint(toServer, new PipedOutputStream(toClient), false) {
			protected boolean authorizeImpl(String username, String password, boolean admin) {
				got[0] = username;
				return true;
			}
		};
		Endpoint client = new Endpoint(toClient, new PipedOutputStream(toServer), true);
		Thread serverThread = new Thread(server);
		serverThread.start();

		// The name mixes umlauts, a check mark, a lone backslash, LF and CRLF, so any line
		// splitting or lossy charset conversion on the way would change it.
		String name = "J\u00fcrgen M\u00fcller\nzweite Zeile \\ \u2713\r\nend";
		assertTrue(client.authorize(name, "pw", false));
		assertEquals(name, got[0]);

		client.close();
		// The bounded join keeps the test inside its timeout even if the server thread does not
		// end after the client closes.
		serverThread.join(5000);
	}
}
