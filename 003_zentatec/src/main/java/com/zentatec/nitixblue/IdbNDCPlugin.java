package com.zentatec.nitixblue;

import com.zentatec.domino.DominoTeamNames;
import com.zentatec.idb.UniConfIDBChangeListener;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.utils.AddonProperties;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NDC Plugin that reacts to IDB events.
 */
public class IdbNDCPlugin
	implements NDCPlugin
{
	// the class logger object
	private static Logger logger = Logger.getLogger("com.zentatec.idb.IdbNDCPlugin");

	// the uniconf client object
	private UniConfClient uni;
	// the master job id we are using
	private String masterJobId;
	/**
	 * Stays null until allKeysAvailable finds a job whose "Job Name" matches addonBackupJobName,
	 * ignoring case. It also stays null when no backup job name is configured.
	 */
	private String addonBackupJobId;
	// the set of omit users
	private HashSet omitUsers;
	// backup job name
	private static String addonBackupJobName = AddonProperties.getProperty("AddonProperties.backupJobName");
	// tracks whether or not the backup job is suspended
	private boolean backupJobSuspended;

	/**
	* Initialize the IDB event listener.
	*
	* @see com.zentatec.nitixblue.NDCPlugin#initialize
	*/
	public boolean initialize(Properties pluginProperties, NDCContext context)
	{
		// Always returns true. The listener is registered before omitUsers is filled, and
		// verifyMasterJob reads that set, so the constructor must already have created it.
		logger.info("IDB NDC Plugin: initialize()");

		// save reference to uniconf client
		uni = context.getUniConfClient();
		// add uniconf idb listen event listener
		uni.addUniConfEventListener(idblisten);
		// setup omit users
		omitUsers.add(DominoTeamNames.getDataTeam());
		omitUsers.add(DominoTeamNames.getBackupTeam());

		return true;
	}

	/**
	* Terminate the IDB event listener.
	*
	* @see com.zentatec.nitixblue.NDCPlugin#terminate
	*/
	public void terminate(Properties pluginProperties, NDCContext context)
	{
		logger.info("IDB NDC Plugin: terminate()");

		// remove uniconf idb listen event listener
		if (uni != null)
			uni.removeUniConfEventListener(idblisten);
	}

	/**
	* Handle an NDC event.
	*
	* @see com.zentatec.nitixblue.NDCPlugin#handleEvent
	*/
	public boolean handleEvent(String eventName, Object[] eventParams)
	{
		// report status should return Backup Status error
		if (eventName.equals(NDCPlugin.ReportStatus))
			return handleReportStatusEvent(eventParams);

		// Any event other than ReportStatus is reported as not handled.
		return false;
	}

	/**
	 * Sets up the default state.
	 */
	public IdbNDCPlugin()
	{
		// initialize the master job
		masterJobId = "";
		// Null means no backup job is known. In that state no "not scheduled" line is ever
		// written, even though the suspended flag starts out true.
		addonBackupJobId = null;
		// setup the omit users set
		omitUsers = new HashSet();
		// default state (suspended)
		backupJobSuspended = true;
	}

	/**
	* Event listener for IDB, uniconf events
	*/
	private UniConfIDBChangeListener idblisten = new UniConfIDBChangeListener() {
		/**
		* Called when all the keys are available (i.e. end of initialization)
		*/
		public void allKeysAvailable()
		{
			logger.info("IDB NDC Plugin: all keys are now available");

			// get master job id
			masterJobId = getMasterJobID();

			// get addon backup job id
			addonBackupJobId = getAddonJobID();

			logger.info("IDB NDC Plugin: " + (addonBackupJobName == null ? "no backup job name configured" : addonBackupJobName) + (addonBackupJobId != null ? (" job id = " + addonBackupJobId) : " no job found"));

			logger.info("IDB NDC Plugin: Master job id = " + masterJobId);
			// Until this point masterJobId is empty, so verifyMasterJob is a no-op. The order
			// matters: both ids must be fetched before either check runs.
			verifyMasterJob();
			verifyBackupJob();
		}

		/**
		* Called when general property has changed
		*/
		public void generalPropertiesChanged(String key, String val)
		{
			logger.info("IDB NDC Plugin: detected a general property key change");
			logger.info("IDB NDC Plugin: [" + key + "] = " + val);

			// The key name is matched case-insensitively. Every other general property is ignored.
			if (key.equalsIgnoreCase("Master Job"))
			{
				masterJobId = val;
				verifyMasterJob();
			}
		}

		/**
		* Called when a job config area has changed
		*/
		public void jobChanged(String uuid)
		{
			logger.info("IDB NDC Plugin: IDB job [" + uuid + "] changed");

			// The master job id is matched case-sensitively and the backup job id
			// case-insensitively. A uuid equal to both only triggers the master check.
			if (uuid.equals(masterJobId))
			{
				verifyMasterJob();
			}
			else
			if
			(
				addonBackupJobId != null &&
				uuid.equalsIgnoreCase(addonBackupJobId)
			)
			{
				verifyBackupJob();
			}
		}
	};
        
	/**
	 * Remove prohibited users from the master job that should not
	 * get backed up.
	 */
	private void verifyMasterJob()
	{
		// An empty id means no master job has been reported yet.
		if (masterJobId.length() > 0)
		{
			HashMap job = idblisten.getJob(masterJobId);

			// no config for this job id
			if (job == null)
				return;

			String users = (String)job.get("Users");
			String omit = (String)job.get("Omit Users");

			String usersKey = "cfg/idb/Jobs/" + masterJobId + "/Users";
			String omitKey = "cfg/idb/Jobs/" + masterJobId + "/Omit Users";

			if (users != null)
			{
				String out = removeUsers(users, omitUsers);

				// Compares against the trimmed original, so leading or trailing spaces alone never
				// cause a write. For example, "a T b" with T an omitted team becomes "a b", which
				// differs, so it is written.
				if (!out.equals(users.trim()))
				{
					logger.info("IDB NDC Plugin: Resetting master job users");
					try
					{
						// An IOException leaves the key unchanged. The check only runs again on
						// the next master job change or "Master Job" property change.
						uni.sendSet(usersKey, out);
					}
					catch (IOException e)
					{
						logger.warning("IDB NDC Plugin: caught exception while setting UniConf keys");
					}
				}
			}
			if (omit != null)
			{
				// Existing entries are kept and any missing teams are appended. A second run
				// therefore finds nothing to add and skips the write.
				String out = addUsers(omit, omitUsers);

				if (!out.equals(omit.trim()))
				{
					logger.info("IDB NDC Plugin: Resetting master job omitted users");
					try
					{
						uni.sendSet(omitKey, out);
					}
					catch (IOException e)
					{
						logger.warning("IDB NDC Plugin: caught exception while setting UniConf keys");
					}
				}
			}
		}
	}

	/**
	* Private method to remove a set of users from an
	* IDB user list string and return the resulting string
	*/
	private String removeUsers(String users, HashSet remove)
	{
		// Tokens are split on single spaces and matched exactly, including case. An empty input
		// returns "". Doubled spaces survive as an empty token in the output.
		String out = "";

		// tokenize the users string
		String tokens[] = users.split(" ");

		// go through each token and compare against the set
		for (int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i].trim();

			if (!remove.contains(token))
				out = out + token + " ";
		}

		// return out stripped of trailing spaces
		return out.trim();
	}

	/**
	* Private method to add a list of users to a string
	*/
	private String addUsers(String users, HashSet addUsers)
	{
		// Works on a clone, because removing found names from omitUsers itself would lose teams
		// for every later call. For example, "x T1" with teams T1 and T2 gives "x T1 T2". Appended
		// names follow HashSet order.
		String out = "";

		// clone hash set
		HashSet add = (HashSet)addUsers.clone();

		// tokenize the users string
		String tokens[] = users.split(" ");

		// put each user currently omitted into out
		for (int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i].trim();
			out = out + token + " ";

			if (add.contains(token))
				add.remove(token);
		}

		// add the remaining users to the string
		for (Iterator ia = add.iterator(); ia.hasNext(); )
		{
			String addUser = (String)ia.next();
			if (addUser != null)
				out = out + addUser.trim() + " ";
		}

		// return out string
		return out.trim();
	}
	
	/**
	 * Returns the uuid of the first job whose "Job Name" equals addonBackupJobName, ignoring case.
	 * With several matches, HashSet iteration order decides. Returns null when no name is
	 * configured, no jobs exist, or none match.
	 */
	protected String getAddonJobID()
	{
		// consistency check
		if (addonBackupJobName == null)
			return null;

		// get jobs
		HashSet jobs = idblisten.getJobs();

		if (jobs == null)
			return null;

		// walk each job looking for our guy
		Iterator it = jobs.iterator();

		if (it != null)
		{
			while (it.hasNext())
			{
				// get the uuid
				String uuid = (String)it.next();

				// get the props
				HashMap props = idblisten.getJob(uuid);

				if (props != null)
				{
					// get job name
					String val = (String)props.get("Job Name");

					if
					(
						val != null &&
						val.equalsIgnoreCase(addonBackupJobName)
					)
						return uuid;
				}
			}
		}

		// not found
		return null;
	}

	/**
	 * Suspended unless "Hold" (or "hold") is missing, empty or "0"; any other value, such as "1",
	 * counts as held. If the job has no config, the previous flag value is kept.
	 */
	protected void verifyBackupJob()
	{
		if (addonBackupJobId == null)
			return;

		// get job values
		HashMap props = idblisten.getJob(addonBackupJobId);
		if (props != null)
		{
			String val = (String)props.get("Hold");
			if (val == null)
				val = (String)props.get("hold");

			logger.info("IDB NDC Plugin: Backup Hold Val: {" + (val == null ? "null" : val) + "}");

			// assume not suspended
			backupJobSuspended = false;

			if
			(
				val == null ||
				val.equals("0") ||
				val.length() == 0
			)
			{
				// do nothing - default to false
			}
			else
			{
				backupJobSuspended = true;
			}
		}
	}

	/**
	* Method for handling the report status event. This method will add onto the
	* normal report status mail message by including a line if the idb backup
	* schedule is not set to active.
	*/
	private boolean handleReportStatusEvent(Object[] eventParams)
	{
		// sanity check parameters -- we require the first param to be a PrintStream object
		if (eventParams == null || eventParams.length == 0)
		{
			// Returning false here and below makes the event count as unhandled, and nothing is
			// written to the stream.
			logger.log(Level.SEVERE, "IDB NDC Plugin: ReportStatus event received but no parameters specified.");
			return false;
		}
		else if (!(eventParams[0] instanceof PrintStream))
		{
			logger.severe("IDB NDC Plugin: Expected PrintStream object parameter for the ReportStatus event.)");
			return false;
		}

		// nothing to report unless the addon backup job is configured and suspended
		if (addonBackupJobId == null || !backupJobSuspended)
			return true;

		// if we get here, we must report a backup task not scheduled error
		PrintStream out = (PrintStream)eventParams[0];

		// load the resource bundle used strings
		ResourceBundle rb = null;
		try
		{
			rb = ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs");
		}
		catch (Exception e) { rb = null; }

		if (rb == null)
		{
			logger.severe("IDB NDC Plugin: Could not load resource bundle.");
			return false;
		}

		// load the strings
		String pluginName = null;
		String message = null;

		try
		{
			pluginName = rb.getString("Backup_Task");
			message = rb.getString("Not_Scheduled");
		}
		catch (Exception e) {}

		// getString throws on a missing key. The exception is swallowed, leaving the string null.
		if (pluginName == null || message == null)
		{
			logger.severe("IDB NDC Plugin: Could not load strings from bundle.");
			return false;
		}

		// write out the message
		out.println("<font color=\"red\"><b>" + pluginName + ": " + message + "</b></font>  ");

		// return ok
		return true;
	}
}
