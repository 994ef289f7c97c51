package com.zentatec.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
	A handler that writes each record to stdout, formatted by a
	SingleLineFormatter, and flushes it at once.
*/
public class StdoutHandler extends StreamHandler
{
	public StdoutHandler()
	{
		super(System.out, new SingleLineFormatter());
		setLevel(Level.ALL);
	}

	public synchronized void publish(LogRecord record)
	{
		super.publish(record);
		flush();
	}

	/** Stdout stays open when the handler is closed. */
	public synchronized void close()
	{
		flush();
	}

	/**
		Replaces the root logger's handlers by one StdoutHandler, so the
		log of a program goes to stdout.
	*/
	public static void modifyRootLogger()
	{
		Logger root = Logger.getLogger("");
		Handler[] handlers = root.getHandlers();
		for (int h=0; h < handlers.length; ++h)
			root.removeHandler(handlers[h]);
		root.addHandler(new StdoutHandler());
	}
}
