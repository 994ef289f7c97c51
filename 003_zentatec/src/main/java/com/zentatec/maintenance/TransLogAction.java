package com.zentatec.maintenance;

import com.zentatec.domino.DominoSession;
import com.zentatec.domino.DominoTeamNames;
import com.zentatec.domino.DominoUserInfo;
import com.zentatec.domino.DominoUtils;
import com.zentatec.nitixblue.NDCContext;
import com.zentatec.nitixblue.ScheduledTask;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.ProcessChecker;

import java.io.File;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Document;

/**
 * Checks the transaction logging status and ensures that the logasio
 * process is running. If transaction logging is enabled and logasio 
 * is not running, this action will initiate a restart of the server. 
 *
 * This action is currently not in use.
 *
 */

public class TransLogAction extends MaintenancePlugin.MaintenanceAction
{

	protected static final String RESTART_REQUEST_FILE = "/home/"+DominoTeamNames.getDataTeam()+"/.domino-require-restart";
	protected static final String LAST_RESTART_TIME_FILE = "/home/"+DominoTeamNames.getBackupTeam()+"/notesdata/last-maintenance-restart";
	
	protected static final String TRANSLOG_TASK_NAME = "TransLogAction";
	protected static final int RETRY_SLEEP_TIME = 15;
	protected static final int NEXT_RESTART_DELTA_SEC = 60*60*12; // 12h
	
	static class ProcessWaiter implements Runnable
	{
		int m_runTimeMins;
		boolean m_processFound;
		
		public ProcessWaiter(int minutesToWait) {
			m_runTimeMins = minutesToWait;
		}
		
		public void run()
		{
			// This field is read from the calling thread after join, which makes this write
			// visible there.
			m_processFound = false;
			for (int tries = 0; tries < m_runTimeMins; tries++) {
				if (isProcessRunning(LOGASIO_PROC)) {
					m_processFound = true;
					break;
				}
				try {
					// An interruption is ignored and polling continues. The last poll is also
					// followed by a full minute's sleep.
					Thread.sleep(60*1000);
				} catch (Exception e) {
				}
			}
		}
		
		public boolean isProcessRunning(String proc)
		{
			ProcessChecker checker = new ProcessChecker(null, DominoTeamNames.getCodeTeam());
			checker.checkProcesses();
			if (checker.processExists(proc)) {
				logger.info("ProcessWaiter: Found process " + proc);
				return true;
			} else {
				logger.info("ProcessWaiter: failed to detect process " + proc);
				return false;
			}
		}
		
		public boolean processFound() { return m_processFound; }
	}
	
	/* name of the transaction log process */
	protected static final String LOGASIO_PROC = "logasio";

	/**
	 * Creates the action. If a restart was needed but could not be
	 * triggered, printStatus reports that the transaction log process
	 * may not be running.
	 * 
	 * @param context
	 */
	
	private TransLogAction(NDCContext context) {
		super(TRANSLOG_TASK_NAME);
		m_context = context;
	}
	
	protected String getLoggerTxt(String txt)
	{
		return "TransLogAction: "+txt;
	}
    
    private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.maintenance.TransLogAction");
	
	public void printStatus(PrintStream out, ResourceBundle bundle, String name) 
	{
		// This is printed only after a check found logasio missing while the 12 hour window
		// blocked a restart.
		if (m_couldNotRestart) out.println("<font color=\"red\"><b>Transaction Log Process Check: the transaction log process may not be running.</b></font>");
	}
	
	/**
	 * Do nothing
	 */
	public void handleNDCReadyEvent(MaintenancePlugin plugin, ScheduledTask task) {
		return;
	}
	
    /**
     * The SchedueledGroup calls this method to execute maintenance action.
     * Does nothing.
     */
	public void execute(MaintenancePlugin plugin, ScheduledTask task) throws Exception {
	}
	
	/**
	 * Determine if transaction logging is enabled. If so check for the 
	 * existence of the logasio process. If it does not exist, trigger
	 * restart of the domino server.
	 * 
	 * The time of the last triggered restart is stored in a file; no new
	 * restart is triggered until the specified period has passed. 
	 */
    
	protected void checkTransLogProcess(ScheduledTask task) throws Exception 
	{
		boolean translogEnabled = false;
		
		// Only a failed session open or a missing context, server name or org name reaches the
		// catch below. Failures reading the server doc already come back as false.
		try {
			translogEnabled = checkTransLogSetting();
			if (translogEnabled == false) {
				logger.info(getLoggerTxt("checkTransLogSetting reported TRANSLOG_Status disabled."));
				return;
			}
		} catch (Exception e) {
			// Not fatal: the check is skipped.
			logger.log(Level.SEVERE, getLoggerTxt("The transaction logging check could not be performed."), e);
			return ;
		}
		
		int minutesToWait = 10;
		
		ProcessWaiter waiter = new ProcessWaiter(minutesToWait);
		Thread pcheck = new Thread(waiter);
		pcheck.start();
		// The waiter makes 10 polls, one minute apart. The join allows (10+2)*60*1000 = 720,000
		// ms.
		pcheck.join((minutesToWait+2)*60*1000); // wait up to 2 extra minutes for thread finish
		// The waiter thread is left running, and the thrown exception makes the group record a
		// failure for this run.
		if (pcheck.isAlive()) throw new Exception("The ProcessWaiter thread did not terminate");
		if (waiter.processFound()) { // success
			logger.info(getLoggerTxt("The logasio process was "+
				"detected."));
			m_couldNotRestart = false;
			return;
		}

		if (okToRestart()) {
			m_couldNotRestart = false;
			triggerRestart();
		} else {
			// Could not restart. The status will reflect this fact.
			m_couldNotRestart = true;
		}
	}

	/**
	 *  checkTransLogSetting
	 *  
	 *  This method opens a domino session and determines whether the 
	 *  TRANSLOG_Status value is enabled in the server doc.
	 *  
	 */ 
	
	protected boolean checkTransLogSetting() throws Exception {
		boolean enabled = false;
		logger.info(getLoggerTxt("Attempting to access names.nsf"));

		DominoUserInfo dui = new DominoUserInfo();
		DominoSession session = new DominoSession(dui, DominoSession.COMMON_ACTION_OPEN_NAMES_DB);
		try {
			session.init(); // open names.nsf
		} catch (Exception e) {
			logger.log(Level.INFO, getLoggerTxt("DominoSession init failed. Unable to open names database."), e);
			throw e;
		}

		if (m_context == null) {
			session.term();
			throw new Exception("Failed to access names.nsf - NDCContext is null");
		}
		String serverName = m_context.getServerName();
		String orgName = m_context.getOrganizationName();

		if (serverName == null || orgName == null) {
			session.term();
			throw new Exception("Failed to access names.nsf - server/org name is null");
		}
		
		Document doc = null;
		
		try {
			doc = session.getServerDoc(null);
			if ( doc == null ) {
				throw new Exception("Failed to get server doc");
			}
			String tval = doc.getItemValueString("TRANSLOG_Status");
			if ( tval == null ) {
				throw new Exception("Failed to retrieve TRANSLOG_Status");
			}
			tval = tval.trim();
			// Only exactly "1" after trimming means enabled. Any other value, or any failure
			// inside this block, is logged and yields false rather than an exception.
			if (tval.equals("1")) enabled = true;
		} catch (Exception e) {
			logger.log(Level.INFO, getLoggerTxt("Failed to get Transaction logging setting from server doc."), e);
		} finally {
			// The document is recycled and the session ended on every path out of this block.
			DominoUtils.safeRecycle(doc);
			session.term();
		}
		return enabled;	
	}
	
	/**
	 *  triggerRestart
	 *
	 *  create the restart request file if it does not exist yet and
	 *  record the restart time
	 */

	protected void triggerRestart()
	{
		File restart = new File(RESTART_REQUEST_FILE);
		// An existing request file counts as a pending request; the restart time is still
		// recorded.
		if (restart.exists()) {
			logger.info(getLoggerTxt("restart request file already exists"));
		} else {
			try {
				restart.createNewFile();
			} catch (Exception e) {
				logger.log(Level.SEVERE, getLoggerTxt("restart request file could not be created"), e);
				// Returning here leaves the last restart time unchanged, so a later check is not
				// held back by the 12 hour window.
				return ;
			}
		}
		
		//save the last restart time. This is checked before attempting to
		//restart again.
		File rtime = new File(LAST_RESTART_TIME_FILE);
		FileUtils.writeSingleLineToFile(rtime, Long.toString(System.currentTimeMillis()));
	}
	
	protected boolean okToRestart()
	{
		long lastRestartLong = 0L;
		
		File rtime = new File(LAST_RESTART_TIME_FILE);
		String lastRestartStr = FileUtils.readSingleLineFromFile(rtime, null);
		if (lastRestartStr != null) {
			try {
				lastRestartLong = Long.parseLong(lastRestartStr);
			}
			catch (Exception e) {
				logger.info(getLoggerTxt("error occurred converting last restart date to long"));
				// An unparsable file is treated like a missing one, so the restart is allowed.
				lastRestartLong = 0L;
			}
		}
		
		if (lastRestartLong != 0L) { // found valid resart time file
			Date lastRestartDt = new Date(lastRestartLong);
			//check if it's not too soon to restart
			long now = System.currentTimeMillis();
			// This is computed in int. 1000 * 43200 = 43,200,000 ms fits, but a
			// NEXT_RESTART_DELTA_SEC above 2,147,483 seconds would overflow before the value is
			// widened to long.
			long delta = 1000*NEXT_RESTART_DELTA_SEC;
			Date cutoff = new Date(now-delta);
			Date nextrn = new Date(lastRestartDt.getTime()+delta);
			// A restart is too soon when the last one was within the past 12 hours. Example: last
			// restart 08:00, now 18:00, cutoff 06:00, so it is skipped and the next is allowed
			// from 20:00. A timestamp in the future also counts as too soon.
			if (lastRestartDt.after(cutoff)) {
				logger.info(getLoggerTxt("Skipping domino restart: "
					+ "next restart threshold not yet reached "
					+ "since last restart."));
				String lrstring = ZentatecLocale.getDateTimeInstance(
						DateFormat.SHORT, 
						DateFormat.MEDIUM).format(lastRestartDt);
				String nrstring = ZentatecLocale.getDateTimeInstance(
						DateFormat.SHORT, 
						DateFormat.MEDIUM).format(nextrn);
				logger.info(getLoggerTxt("Last restart was: ") + lrstring +
					". Next restart not before: "+ nrstring);
				return false;
			}
		} else { // no restart time file 
			logger.info(getLoggerTxt("No previous last restart could be read - Domino will be restarted."));
		}
		return true;
	}

	protected String getBundleString(ResourceBundle bundle, String name, String defaultString) {
		String toreturn = null;
		
		if (name == null || bundle == null) return defaultString;
		try {
			toreturn = bundle.getString(name);
		} catch (Exception e) {
			// A missing key yields the key name itself, not defaultString. defaultString is used
			// only for a null name or bundle.
			toreturn = name;
		}
		
		return toreturn;
	}
	
    boolean m_couldNotRestart = false;
	NDCContext m_context;
}
