/*
 * Escapes keys and values with WvTclString into NOTICE lines and feeds them as the input stream of
 * a UniConfClient in direct mode. Each notice must reach the listener with its original text.
 */
package com.zentatec.uniconf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Values escaped by WvTclString come back whole through UniConfClient's reply parsing. */
public class WvTclStringTest
{
	@Test(timeout = 10000)
	public void escapedValuesSurviveTheReplyParser() throws Exception
	{
		// Covers spaces, balanced and unbalanced braces, quotes, a backslash before a brace,
		// control characters and the empty string.
		String[] values = { "plain", "two words", "{braced} text", "a}{b", "say \"hi\"",
			"back\\slash }", "line\nbreak\ttab", "" };

		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			lines.append("NOTICE " + WvTclString.wvTclEscape("key/" + i) + " " + WvTclString.wvTclEscape(values[i]) + "\n");

		final LinkedBlockingQueue received = new LinkedBlockingQueue();
		UniConfClient client = new UniConfClient("test");
		client.setMode(UniConfClient.DirectMode);
		client.addUniConfEventListener(new UniConfEventAdapter() {
			public void gotNOTICE(String key, String newval) {
				received.add(key + "=" + newval);
			}
		}, false, true);
		// The client's output is discarded; only what it parses from the input matters.
		client.start(new ByteArrayOutputStream(), new ByteArrayInputStream(lines.toString().getBytes("UTF-8")));

		// Notices must arrive in the order they were written.
		for (int i = 0; i < values.length; i++)
			assertEquals("key/" + i + "=" + values[i], received.poll(5, TimeUnit.SECONDS));
	}
}
