package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.log.UserNoticeServiceImpl;
import com.ibm.lf.cadk.unibus.OutMethodCallMessage;
import com.ibm.lf.cadk.unibus.UniBusClient;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
  * This class handles the message received from the default UNIX Java logging facility 
  * and hands it to a remote UserNotice logging mechanism.  This class encapsulates 
  * all the logic necessary to send the log records across the bus to the 
  * syslog service.   
  * <p>
  * 
 */
final class CoreWvLogHandler extends Handler
{
	/**
	 * Bus client reference. 
	 */
	private UniBusClient ubc;
	
	/**
	 * Default constructor.
	 * @param ubc - The UniBusClient.
	 */
	public CoreWvLogHandler(UniBusClient ubc)
	{
		// The client is kept as given; every record published by this handler goes out through it.
		this.ubc = ubc;
	}

	/**
	 * This call back is used by the <code>Logger</code> object to 
	 * pass incoming logging messages.  In this method we place all
	 * the logic necessary to pass logging messages on the bus.
	 * @param lr - The log record object
	 */
	public void publish(LogRecord lr) {
		// Only process logging messages above the set level
		if (isLoggable(lr))
		{
			// Each loggable record becomes one Write call on the syslogger service. The source tag
			// is "addon." plus the addon name, for example "addon.simple.test". getMessage returns
			// the raw message, so no Formatter is applied and parameters are not substituted.
			OutMethodCallMessage msg = new OutMethodCallMessage("com.ibm.lfcore.syslogger", 
																"/com/ibm/lfcore/syslogger", 
																"com.ibm.lfcore.syslogger", 
																"Write", 
																new SyslogParams("addon."+CoreDataFactory.getAddonName(), 
																		UserNoticeServiceImpl.convertLogLevel(lr.getLevel()), 
																		lr.getMessage()), 
																true);		
			ubc.sendMessage(msg);
		}
	}

	/**
	 * Close must be implemented as a concrete method by sub-classes
	 * of the <code>Handler</code> abstract class.  Will do nothing in this 
	 * implementation.
	 */
	public void close() {
		//Nothing to do.
	}
	
	/**
	 * Flush must be implemented as a concrete method by sub-classes
	 * of the <code>Handler</code> abstract class.  Will do nothing in this 
	 * implementation.
	 */
	public void flush() {
		//Nothing to do.
	}
}
