/*
 * Formats java.util.logging records as one line each: timestamp, tag, optional thread name, source
 * for non-INFO levels, level name and message, followed by any stack trace. The static color
 * stack, fed through FX, colors every message formatted while it is non-empty, across all
 * instances and threads. The static setters for the tag and the thread flag likewise act on all
 * instances. modifyRootLogger installs one instance on the root logger's handlers.
 */
package com.zentatec.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
	Formats a LogRecord into a single line, then terminate it.  Includes an
	exception backtrace.
*/
public class SingleLineFormatter extends Formatter
{
	private static Logger logger = Logger.getLogger("com.zentatec.logging.SingleLineFormatter"); // Un-used

	private String lineSep;
	private static SoftReference simpleFormatter = null;

	public static boolean logThread = false;
	public static void setLogThread(boolean b)
	{
		logThread = b;
	}

	// This is a tag to be displayed after the date in the log file.
	private static String loggingTag = " ";
	/**
	 * Adds one space on each side unless one is already there: "web" becomes " web ", and " web"
	 * also becomes " web ". Null or empty gives a single space.
	 */
	public static void setLoggingTag(String s)
	{
		if (s == null || s.length() == 0)
		{
			loggingTag = " ";
			return;
		}

		String front = " ", back = " ";
		if (s.startsWith(" "))
			front = "";
		if (s.endsWith(" "))
			back = "";
			
		loggingTag = front + s + back;
		return;
	}
	
	public static String getLoggingTag()
	{
		return loggingTag;
	}

	/**
	 * Holds the pushed colors with the top last. currentColor mirrors the top, or is -1 when the
	 * stack is empty, which FX.color treats as no color.
	 */
	private static final Vector colorStack = new Vector();
	private static int currentColor = -1;
	
	public static synchronized void pushColor(int color)
	{
		colorStack.add(new Integer(color));
		currentColor = color;
	}
	
	/**
	 * Pushes the next color in the order red, green, yellow, blue, magenta, cyan. From blue it
	 * pushes magenta; from cyan, white or no color it starts again at red.
	 */
	public static synchronized void pushColor()
	{
		switch(currentColor)
		{
			case FX.BLACK   : pushColor(FX.RED);     break;
			case FX.RED     : pushColor(FX.GREEN);   break;
			case FX.GREEN   : pushColor(FX.YELLOW);  break;
			case FX.YELLOW  : pushColor(FX.BLUE);    break;
			case FX.BLUE    : pushColor(FX.MAGENTA); break;
			case FX.MAGENTA : pushColor(FX.CYAN);    break;
			default:
				pushColor(FX.RED);
		}
	}
	
	public static synchronized void popColor()
	{
		// Popping an empty stack is ignored. Afterwards currentColor returns to the new top: push
		// RED, push GREEN, then pop leaves RED.
		if(colorStack.size() > 0)
			colorStack.remove(colorStack.size()-1);
		if(colorStack.size() > 0)
		{
			Integer color = (Integer)     colorStack.elementAt(colorStack.size()   -1);
			currentColor  = color.intValue();
		}
		else
			currentColor = -1;
	}

	public synchronized String format(LogRecord record)
	{
		// The line separator is looked up on first use and cached per instance, with "\n" as the
		// fallback when the property can't be read.
		if (lineSep == null)
		{
			try
			{
				this.lineSep = System.getProperty("line.separator");
			}
			catch (Throwable e)
			{
				// some sub-class of ThreadDeath or SecurityException
			}
			if (lineSep == null)
				lineSep = "\n";
		}

		StringBuilder sb = new StringBuilder();
		sb.append(dateString(new Date(record.getMillis())));
		sb.append(loggingTag);

		if (logThread)
		{
			sb.append(" ");
			sb.append(Thread.currentThread().getName());
			sb.append(" ");
		}

		// INFO lines omit the source and read date, tag, level and message. Other levels name the
		// source class, or the logger when no class is known, plus the method if present.
		if (record.getLevel().intValue() != Level.INFO.intValue())
		{
			if (record.getSourceClassName() != null)
			{
				sb.append(record.getSourceClassName());
			}
			else
			{
				sb.append(record.getLoggerName());
			}
			if (record.getSourceMethodName() != null)
			{
				sb.append(" ");
				sb.append(record.getSourceMethodName());
			}
			sb.append(" ");
		}
		String message = formatMessage(record);
		
		message = FX.color(message, currentColor);

		sb.append(record.getLevel().getLocalizedName());
		sb.append(": ");
		sb.append(message);
		sb.append(lineSep);
		if (record.getThrown() != null)
		{
			try
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				sb.append(sw.toString());
			}
			catch (Exception ex)
			{
			}
		}
		return sb.toString();
	}

	private String dateString(Date d)
	{
		DateFormat formatter = null;
		// The date formatter is cached behind a SoftReference shared by all instances, so the
		// garbage collector may clear it, and a new one is then built here.
		if (simpleFormatter != null)
			formatter = (DateFormat) simpleFormatter.get();
		if (formatter == null)
		{
			// Format with milliseconds
			formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss.SSS zzz yyyy", Locale.US);
			simpleFormatter = new SoftReference(formatter);
		}
		// SimpleDateFormat is not thread-safe, so use of the shared instance is locked. The time
		// zone is reset on each call to follow changes to the default.
		synchronized (formatter)
		{
			formatter.setTimeZone(TimeZone.getDefault());
			return formatter.format(d);
		}
	}

	/**
		Installs this formatter on every handler of the logger that doesn't
		already use a SingleLineFormatter.
	*/

	public void modifyLogger(Logger logger)
	{	
		Handler[] handlers = logger.getHandlers();
		for (int h=0; h < handlers.length; ++h)
		{
			// Handlers that already use a SingleLineFormatter keep it, and every other handler
			// gets this same instance.
			if (!(handlers[h].getFormatter() instanceof SingleLineFormatter))
				handlers[h].setFormatter(this);
		}
	}

	public static void modifyRootLogger()
	{
		Logger root = Logger.getLogger("");
		(new SingleLineFormatter()).modifyLogger(root);
	}
}
