package com.zentatec.maintenance;

import com.zentatec.domino.DominoSession;
import com.zentatec.domino.DominoTeamNames;
import com.zentatec.domino.DominoUserInfo;
import com.zentatec.domino.DominoUtils;
import com.zentatec.nitixblue.ScheduledTask;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.utils.FileUtils;

import java.io.File;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.DbDirectory;

public class Admin4Action extends MaintenancePlugin.MaintenanceAction
{
	/**
	 * These paths are built once, at class load, from the team names.
	 */
	protected static final String RESTART_REQUEST_FILE = "/home/" + DominoTeamNames.getDataTeam() + "/.domino-require-restart";
	protected static final String RUN_WHILE_DOWN_FILE = "/home/" + DominoTeamNames.getDataTeam() + "/run-while-domino-down";
	protected static final String LAST_RESTART_TIME_FILE = "/home/" + DominoTeamNames.getBackupTeam() + "/notesdata/last-maintenance-restart";

	protected static final String ADMIN4_TASK_NAME = "Admin4Action";

	/**
	 * In seconds; multiplied by 1000 for Thread.sleep.
	 */
	protected static final int RETRY_SLEEP_TIME = 15;

	/**
	 * 43200 s is 12 hours. The int product 43200 * 1000 = 43,200,000 ms fits before it is widened
	 * to long.
	 */
	protected static final int NEXT_RESTART_DELTA_SEC = 43200;

	/**
	 * Written to RUN_WHILE_DOWN_FILE. It runs domino-fix-admin4 as the data team user and sends
	 * its output to the logger tag.
	 */
	protected static final String FIXUP_COMMAND = "#!/bin/sh" +
													"\nsu -c \"/usr/local/bin/domino-fix-admin4 2>&1 | logger -t domino-fix-admin4 2>&1 >/dev/null " +
													"\" - " + DominoTeamNames.getDataTeam() +
													" </dev/null 2>&1 >/dev/null";

	public Admin4Action()
	{
		super(ADMIN4_TASK_NAME);
	}

	protected String getLoggerTxt(String txt)
	{
		return "Admin4MaintenanceAction: " + txt;
	}

	private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.Admin4Action");

	@Override
	public void printStatus(PrintStream out, ResourceBundle bundle, String name)
	{
		// If the last run was not successful, then the last run failure date
		// is not null. Display this message until we get into a good state.
		if (!m_previousRunSuccess && m_lastRunFailureDate != null)
		{
			String taskName = getBundleString(bundle, name, ADMIN4_TASK_NAME);
			String message = getBundleString(bundle, "maint_daily_err1", "");
			String fdate = ZentatecLocale.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(m_lastRunFailureDate);
			out.println("<font color=\"red\"><b>" + taskName + ": " + message + " " + fdate + "</b></font>");
		}
	}

	@Override
	public void handleNDCReadyEvent(MaintenancePlugin plugin, ScheduledTask task)
	{
		try
		{
			// Every exception, including the one thrown for a failed check, ends here and is only
			// logged.
			execute(plugin, task);
		}

		catch (Exception e)
		{
			logger.log(Level.SEVERE, getLoggerTxt("The NDCReady event maintenance check failed"), e);
		}
	}

	@Override
	public void execute(MaintenancePlugin plugin, ScheduledTask task) throws Exception
	{
		checkAdmin4(task);
	}

	protected void checkAdmin4(ScheduledTask task) throws Exception
	{
		// The status file holds "1" after a passing run. If the file is missing, the in-memory
		// flag is kept.
		File statusFile = new File(MaintenancePlugin.MAINTENANCE_STATUS_FILE);

		// Is there a status file to read?
		if (statusFile.exists())
		{
			// Read the last run status.
			m_previousRunSuccess = FileUtils.readSingleLineFromFile(statusFile, "0").equals("1") ? true : false;
			logger.info(getLoggerTxt("Previous run was ") + (m_previousRunSuccess ? "successful" : "not successful"));
		}

		// Save the last run time so if it fails, we can display it, such as on the web gui.
		Date lastRun = task.getLastRunDate();
		if (!m_previousRunSuccess)
		{
			// Run failed. Save this Date so the web gui can see it
			m_lastRunFailureDate = lastRun;
		}

		else
		{
			// It was successful. Use this as a marker to stop the web gui from displaying a possibly old date.
			m_lastRunFailureDate = null;
		}

		// An exception from the check is logged but still records a pass; only attemptAdmin4Open
		// returning false counts as a failure.
		boolean pass = true;

		try
		{
			if (!attemptAdmin4Open())
			{
				pass = false;
				logger.info(getLoggerTxt("Admin database check failed. Domino will be restarted. Attempting repair..."));
			}
		}

		catch (Exception e)
		{
			logger.log(Level.SEVERE, getLoggerTxt("The admin4 check could not be performed."), e);
		}

		finally
		{
			// Save the current status and the current time.
			FileUtils.writeSingleLineToFile(new File(MaintenancePlugin.MAINTENANCE_STATUS_FILE), pass ? "1" : "0");
			// Save the date this ran and what time oclock that right here. used by gui.
			Vector v = new Vector();
			// The last-run file holds two lines: a readable date, then epoch milliseconds.
			Date now = new Date();
			v.add(now.toString());
			v.add(Long.toString(now.getTime()));
			FileUtils.writeVectorToFile(new File(MaintenancePlugin.MAINTENANCE_LASTRUN_FILE), v);
		}

		// Did not pass. Throw an exception. The Maintenance Plugin will catch this.
		if (!pass)
		{
			// Info the scheduler that this failed.
			m_lastRunFailureDate = new Date();
			// Set before okToRestart, which holds back a restart within 12 hours only while this
			// flag is false.
			m_previousRunSuccess = false;
			// Now is the time to restart domino, but only if it has been
			// at least 12 hours since the last restart was performed.
			if (okToRestart())
			{
				triggerRestart();
			}
			// Thrown after the status files are written, so the failure is on disk before the
			// plugin sees it.
			throw new Exception("Admin4 DB access failure detected.");
		}

		// All is good in the world
		else
		{
			// Info the scheduler that this was successful.
			m_lastRunFailureDate = null;
			m_previousRunSuccess = true;
		}
	}

	protected boolean attemptAdmin4Open() throws Exception
	{
		// try 3 times before giving up.
		for (int tries = 0; tries < 3; tries++)
		{
			logger.info(getLoggerTxt("Attempting to access admin4.nsf - attempt " + (tries + 1) + "..."));
			DominoUserInfo dui = new DominoUserInfo();
			// Each attempt gets a new session, which is terminated in finally whether the open
			// succeeds or fails.
			DominoSession session = new DominoSession(dui, DominoSession.COMMON_ACTION_GET_DBDIR);
			try
			{
				if (!session.init())
					throw new Exception("DominoSession init failed");
			}

			catch (Exception e)
			{
				// Rethrowing ends all remaining attempts; checkAdmin4 logs the exception without
				// marking failure.
				logger.log(Level.INFO, getLoggerTxt("DominoSession init failed. Unable to check admin4 database."), e);
				// If this fails the we should try again at the next opportune time.
				throw e;
			}

			try
			{
				DbDirectory dir = session.getDbDirectory();
				// Only an exception counts as failure here; a null database still passes.
				Database db = dir.openDatabase("admin4.nsf");
				if (db != null)
				{
					DominoUtils.safeRecycle(db);
				}
				logger.info(getLoggerTxt("Admin4.nsf file was successfully opened."));

				// if we have gotten here, the function was successful. test passed.
				return true;
			}

			catch (Exception e)
			{
				logger.log(Level.INFO, getLoggerTxt("Failed to open admin4 database."), e);
			}

			finally
			{
				session.term();
			}

			// The wait happens only between attempts: at most two waits of 15 s, so 30 s in all.
			if (tries < 2)
			{
				// Wait a few seconds between each attempt.
				logger.info(getLoggerTxt("Try again in ") + RETRY_SLEEP_TIME + " seconds.");
				try
				{
					// An interruption is ignored, and the next attempt simply starts early.
					Thread.sleep(RETRY_SLEEP_TIME * 1000);
				}

				catch (Exception e)
				{}
			}
		}

		// The admin4 access failed.
		return false;
	}

	/**
	 * The order is script, then restart request, then timestamp. If the request file cannot be
	 * created, the method returns before the timestamp, so no 12-hour hold starts.
	 */
	protected void triggerRestart()
	{
		// Create the "run while down" file and make it executable
		File down = new File(RUN_WHILE_DOWN_FILE);

		// Save the command string to a file so it can be run later. Make
		// sure the file has execute bits set.
		FileUtils.writeSingleLineToFile(down, FIXUP_COMMAND);
		FileUtils.makeExecutable(down);

		// create the restart request file.
		File restart = new File(RESTART_REQUEST_FILE);
		// An existing request file is reused, and the timestamp is still refreshed.
		if (restart.exists())
		{
			logger.info(getLoggerTxt("restart request file already exists"));
		}

		else
		{
			try
			{
				restart.createNewFile();
			}

			catch (Exception e)
			{
				logger.log(Level.SEVERE, getLoggerTxt("restart request file could not be created"), e);

				// If we can't create the restart file, it will not matter that we make the run while down file. the service will not be
				// restarted this time.
				return;
			}
		}

		// Store the present time as the start time. with this value existing, we can check
		// to see if the admin script should use the run while down file or not.
		File rtime = new File(LAST_RESTART_TIME_FILE);
		FileUtils.writeSingleLineToFile(rtime, Long.toString(System.currentTimeMillis()));
	}

	protected boolean okToRestart()
	{
		// Check to see if a restart has been done within the past 12 hours. if it has, then this is not
		// a good time to restart Domino. This is a safety to make sure Domino
		// isn't being stopped and started constantly.

		// Grab the time file and convert to a long. if there are any problems whatsoever
		// in getting this value, set it 0 so that the absence of a value won't be an impediment
		// to a restart.
		long lastRestartLong = 0;
		// A missing or unparsable value becomes 0, which means no previous restart.
		String lastRestartStr = FileUtils.readSingleLineFromFile(new File(LAST_RESTART_TIME_FILE), null);
		if (lastRestartStr != null)
		{
			try
			{
				lastRestartLong = Long.parseLong(lastRestartStr);
			}

			catch (Exception e)
			{
				logger.info(getLoggerTxt("error occurred converting last restart date to long"));
				// set to a very old time.
				lastRestartLong = 0;
			}
		}

		// Indicates that we don't have a good previous time to go by.
		if (lastRestartLong == 0)
		{
			logger.info(getLoggerTxt("No previous last restart could be read - Domino will be restarted."));
			return true;
		}

		// We do have a time to check. Convert this value to a Date() and see how long ago it was.
		Date lastRestartDt = new Date(lastRestartLong);
		long now = System.currentTimeMillis();
		// Domino is not restarted any more than once every 12 hours.
		long delta = NEXT_RESTART_DELTA_SEC * 1000;
		Date cutoff = new Date(now - delta);
		Date nextrn = new Date(lastRestartDt.getTime() + delta);

		// A restart 11 hours ago falls after the cutoff of now minus 12 hours and is skipped; one
		// 13 hours ago is not.
		if (lastRestartDt.after(cutoff) && !m_previousRunSuccess)
		{
			logger.info(getLoggerTxt("Skipping domino restart: next restart threshold not yet reached since last restart."));
			String lrstring = ZentatecLocale.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(lastRestartDt);
			String nrstring = ZentatecLocale.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(nextrn);
			logger.info(getLoggerTxt("Last restart was: ") + lrstring + ". Next restart not before: " + nrstring);
			// OK to not restart. Just truck along.
			return false;
		}

		return true;
	}

	/**
	 * If the key is missing, the name itself is returned. The default is used only when the name
	 * or the bundle is null.
	 */
	protected String getBundleString(ResourceBundle bundle, String name, String defaultString)
	{
		String toreturn = null;
		if (name != null && bundle != null)
		{
			try
			{
				toreturn = bundle.getString(name);
			}

			catch (Exception e)
			{
				toreturn = name;
			}

			return toreturn;
		}

		return defaultString;
	}

	/**
	 * Starts true, so printStatus shows nothing before the first check.
	 */
	boolean m_previousRunSuccess = true;
	Date m_lastRunFailureDate = null;
}
