package com.zentatec.dbackup;

import com.zentatec.domino.DominoTeamNames;
import com.zentatec.nitixblue.NDCContext;
import com.zentatec.nitixblue.NDCPluginAdapter;
import com.zentatec.nitixblue.ScheduledTask;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.uniconf.UniConfGlobalEmailSetup;
import com.zentatec.uniconf.UniConfKeyCacheAdapter;
import com.zentatec.uniconf.VerString;
import com.zentatec.utils.AddonProperties;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.TaskSchedule;

import java.io.File;
import java.io.PrintStream;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the ZentatecBlue plugin for Domino Backup.
 *
 */
public class BackupPlugin extends NDCPluginAdapter
{
	NDCContext m_ndcContext;
	ScheduledTask m_taskStatusObj;
	private Thread m_taskThread = null;
	public static final String SEND_BACKUP_FAILED_EMAIL = "sendBackupFailedEmail";
	
	private static Logger logger = Logger.getLogger("com.zentatec.dbackup.BackupPlugin");
	/**
	 * This value is in milliseconds (60000 ms = 60 s). It bounds both the UniConf fetches and the
	 * wait in terminate.
	 */
	private static final int TIMEOUT = 60000;
	private static final String RECIPIENT = "cfg/idb/Email Report";
	// Fallback key for the recipient.
	private static final String OLD_RECIPIENT = "cfg/next backup/Email Report";
	/**
	 * Both the current key and the fallback key are fetched in one request, so the fallback needs
	 * no second round trip.
	 */
	private static final String[] REQUIRED_KEYS = new String[] {
		RECIPIENT,
		OLD_RECIPIENT
	};
	private boolean createdScheduledTask = false;
	
	/**
	 * BackupFailureHandler is a runnable object that is invoked when an error or warning
	 * has been detected at the end of an automatic backup, or when the appropriate ZentatecBlue
	 * command is received on the command line.<br>
	 * <br>
	 * The task essentially gathers error information, then emails it to a pre-determined
	 * recipient.
	 *
	 */
	static class BackupFailureHandler implements Runnable
	{
		private NDCContext m_ndcContext;
		private String m_jobID;
		
		public BackupFailureHandler(NDCContext context, String jobID)
		{
			m_ndcContext = context;
			m_jobID = jobID;
		}
		
		/**
		 * Left null when not configured. BackupErrorReporter then uses LocalDomainAdmins and the
		 * system locale.
		 */
		String emailRecipient = null;
		String recipientLanguage = null;
		
		public void run() {
			logger.info("NDC: Backup failed.");
			
			// Retrieve backup failure email recipient
			getErrorEmailRecipient();
			
			File lastBackupLogFile = new File(DominoBackup.defaultBaseBackupDir, "last-backup-logfile");
			// If no log file name is found, the report is sent with empty error and last-message
			// sections.
			String backupLogFile = FileUtils.readSingleLineFromFile(lastBackupLogFile, null);
			
			logger.info("NDC: Backup failed, running BackupErrorReporter(log:"+backupLogFile+", recipient:"+emailRecipient+")");
			
			BackupErrorReporter reporter = new BackupErrorReporter();
			boolean emailSent = reporter.run(backupLogFile, m_ndcContext.getServerName(), emailRecipient, recipientLanguage,
					m_ndcContext.getUniConfGlobalEmailSetup().getDominoSmtpPort());
			
			// If a job ID was not specified, no zentatec keys need updating - we're done.
			if (m_jobID == null)
			{
				logger.info("BackupPlugin: no job ID specified. No idb email insert specified.");
				return;
			}
			
			// Set zentatec status
			ResourceBundle bundle = null;
			String message;
			try
			{
				bundle = ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs");
				message = null;
			}
			catch (Exception e)
			{
				logger.warning("NDC: BackupFailureHandler could not set idb status - unable to get resource bundle.");
				return;
			}
			try
			{
				if (emailSent)
					message = bundle.getString("backup_mail_info");
				else
					message = bundle.getString("backup_mail_failed");			
			}
			catch (Exception e)
			{
				logger.warning("NDC: BackupFailureHandler could not set idb status - unable to retrieve message string.");
				return;
			}
			UniConfClient client = m_ndcContext.getUniConfClient();
			try
			{
				// The status is stored per job and reports whether the failure email was sent.
				String ukey = "tmp/idbd/tree/"+m_jobID+"/prebackupscript-msg";
				client.sendSet(ukey, message);
			}
			catch (Exception e)
			{
				logger.warning("NDC: BackupFailureHandler could not send uniconf command");
			}
		}

		private void getErrorEmailRecipient()
		{
			UniConfKeyCacheAdapter fetcher =
				m_ndcContext.getUniConfClient().synchronousFetch(REQUIRED_KEYS, TIMEOUT);
			// Take the first value found, checking the current key before the
			// older one.
			emailRecipient = fetcher.getKeyValue(RECIPIENT);
			if (emailRecipient == null) {
				emailRecipient = fetcher.getKeyValue(OLD_RECIPIENT);
			}
			
			if (emailRecipient == null)
			{
				if (!fetcher.areAllKeysAvailable())
				{
					logger.info("NDC: Failed to retrieve backup failure email recipient - using default.");
				}
				else
				{
					logger.info("NDC: No backup failure email recipient configured - using default.");
				}
			}
			else {
				// The preferred language is looked up by recipient name, and only when a recipient
				// was configured.
				final String recipientLanguageKey = "cfg/User Languages/"+emailRecipient;
				fetcher = m_ndcContext.getUniConfClient().
										synchronousFetch(new String[] {recipientLanguageKey}, TIMEOUT);
				
				recipientLanguage = fetcher.getKeyValue(recipientLanguageKey);
				if (recipientLanguage == null)
					logger.info("NDC: Backup failure email recipient preferred language unknown - using default.");
			}
		}
	}
	
	public BackupPlugin()
	{
		// This task has no schedule and no failure handler. It is used only to print status in
		// handleReportStatusEvent.
		m_taskStatusObj = getScheduledTask(null, false);
	}
	
	public synchronized boolean initialize(Properties pluginProperties, NDCContext context)
	{
		m_ndcContext = context;
		UniConfGlobalEmailSetup emailSetup = context.getUniConfGlobalEmailSetup();
			
		// Only schedule email task if zentatec version is less than 11.0
		if (emailSetup.getZentatecVersionNumeric() < VerString.stringToVer("11.0"))
		{
			logger.info("Initializing backup scheduled task");
			Runnable failureHandler = getFailureHandler(context, null);
			ScheduledTask scheduledTask = getScheduledTask(failureHandler, true);
			context.addScheduledTask(scheduledTask);
			createdScheduledTask = true;
		}
		else
		{
			logger.info("BackupPlugin scheduled task not necessary");
		}
		return true;
	}
	
	private ScheduledTask getScheduledTask(Runnable failureHandler, boolean makeSchedule)
	{
		// Schedule the backup at 3:30am on weekdays
		TaskSchedule taskSchedule = new TaskSchedule("Backup_Task");
		// When makeSchedule is false, the schedule stays empty, so the task never runs on its own.
		if (makeSchedule) taskSchedule.setEveryWeekdayTime(3, 30);
		ScheduledTask scheduledTask =
			new ScheduledTask(taskSchedule, true,
					  "/home/" + DominoTeamNames.getBackupTeam() + "/notesdata/last-backup",
					  ScheduledTask.AlwaysIncludeInStatusReport, "cfg/" + AddonProperties.getAddonName() + "/backup",
					  new String[] { "domino-backup" }, failureHandler);
		scheduledTask.setLogPrefix("NDC " + scheduledTask.getLogPrefix());
		scheduledTask.setLastRunStatusFile(DominoBackup.defaultBaseBackupDir + "/" +
				"backup" + "/" + ".backup-status");
		
		return scheduledTask;
	}
	
	Runnable getFailureHandler(NDCContext context, String jobID)
	{
		Runnable failureHandler =
			new BackupFailureHandler(context, jobID);
		return failureHandler;
	}
	
	/**
	 * This method is called when the plugin should shutdown for some reason.
	 * @param pluginProperties A copy of the set of properties we were
	 *                         initialized with.
	 * @param context The NDC context.
	 */
	public synchronized void terminate(Properties pluginProperties, NDCContext context)
	{
		if (m_taskThread == null) return;
		if (!m_taskThread.isAlive()) return;
		
		logger.info("BackupPlugin waiting for email task to terminate.");
		try
		{
			// Waits at most TIMEOUT for the email thread. An interrupt is swallowed and terminate
			// returns anyway.
			m_taskThread.join(TIMEOUT);
		}
		catch (InterruptedException e)
		{}
	}
	
	/**
	 * This method handles NDC internal events. Currently accepts the command to
	 * send a backup failed email and status report requests.
	 *
	 * @param eventName A string specifying the name of the event. We currently
	 *                  support the following events:<br>
	 *                  <br>
	 *                  "NDC:HandleCommand" should always have a single String
	 *                  object argument specifying the command and any other
	 *                  parameters being sent to the plugin by the ZentatecBlue
	 *                  command line.<br>
	 *                  <br>
	 *                  "NDC:ReportStatus" should have a PrintStream object
	 *                  argument to print the task status to.<br>
	 *                  <br>
	 *                  eventParams The parameters associated with a particular
	 *                  event. Please see the individual event descriptions
	 *                  above for details.
	 * @return True if the event was successfully processed. False if there
	 *         was some error.
	 */
	public synchronized boolean handleEvent(String eventName, Object[] eventParams)
	{
		if (m_ndcContext == null)
		{
			logger.severe("The BackupPlugin has not yet been initialized.");
			return false;
		}
		
		if (eventName.equals("NDC:HandleCommand"))
		{
			return handleCommandEvent(eventParams);
		}
		else if (eventName.equals("NDC:ReportStatus"))
		{
			return handleReportStatusEvent(eventParams);
		}
		
		return false;
	}
	
	private boolean handleCommandEvent(Object[] eventParams)
	{
		if (eventParams == null || eventParams.length == 0)
		{
			logger.log(Level.SEVERE, "Plugin command received but no parameters specified.");
			return false;
		}
		
		if (eventParams[0] instanceof String)
		{
			// The command is split on single spaces. "sendBackupFailedEmail 42" gives the command
			// and job ID "42", and any further tokens are ignored. A string of only spaces yields
			// no tokens.
			String[] tokens = ((String)eventParams[0]).split(" ");
			if (tokens.length < 1)
			{
				logger.log(Level.SEVERE, "BackupPlugin: Could not parse received plugin command.");
				return false;
			}
			
			String command = tokens[0].trim();
			String jobID = null;
			if (tokens.length > 1) jobID = tokens[1].trim();
			
			if (command.equals(SEND_BACKUP_FAILED_EMAIL))
			{
				// Only one failure handler may run at a time. A second command is refused until
				// the first thread finishes.
				if (m_taskThread != null && m_taskThread.isAlive())
				{
					logger.severe("BackupPlugin: The BackupPlugin task thread has not yet terminated.");
					return false;
				}
				
				logger.info("BackupPlugin: Received Backup Failure Email command for job ID "+(jobID==null?"(no job ID specified)":jobID));					
				// The handler runs on its own thread so that the synchronized handleEvent returns
				// at once instead of blocking while mail is sent.
				m_taskThread = new Thread(getFailureHandler(m_ndcContext, jobID));
				m_taskThread.start();
				
				return true;
			}
		}
		
		return false;
	}
	
	private boolean handleReportStatusEvent(Object[] eventParams)
	{
		// When initialize registered the scheduled task, status events are declined here by
		// returning false.
		if (createdScheduledTask)
		{
			return false;
		}
		
		if (eventParams == null || eventParams.length == 0)
		{
			logger.log(Level.SEVERE, "BackupPlugin: Plugin ReportStatus event received but no parameters specified.");
			return false;
		}
		
		if (!(eventParams[0] instanceof PrintStream))
		{
			logger.severe("BackupPlugin: Expected PrintStream object parameter for the ReportStatus event.)");
			return false;
		}
		
		PrintStream out = (PrintStream)eventParams[0];
		m_taskStatusObj.printTaskStatus(out, false);
		return true;
	}
	
}
