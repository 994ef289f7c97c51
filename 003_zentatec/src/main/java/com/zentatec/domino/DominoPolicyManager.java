/*
 * Re-creates the policy views of the names database from a setup database when they differ or a
 * resync is forced, patches the cloned documents, and rebuilds those views. doPolicySetup first
 * makes sure a directory catalog database exists (createDircat writes its configuration document
 * only when the database is newly created). It then opens the setup and catalog databases and
 * hands them to finishPolicySetup, and afterwards resets the password quality and history count
 * through a separate session. The dircatName field is set by doPolicySetup and read by
 * finishPolicySetup when it appends doc links, so doPolicySetup must run first.
 * setPasswordPolicyParams edits every security settings document found in the settings view.
 */
package com.zentatec.domino;

import java.io.File;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;

/**
 * Keeps the policy views and documents in the names database in step with the ZentatecBlue setup
 * database, creates the directory catalog the policies link to, and sets password policy values.
 */
public class DominoPolicyManager extends DominoSession
{
	private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoPolicyManager");
	private final DominoConfigManager dcm;

	private static final boolean CloneViewDoc = false; //passed to DominoUtils.cloneView

	private static final String ZentatecBlueSetupDatabaseName = "ZentatecBlueSetup.nsf";
	private static final String ZentatecBlueDircatDatabaseName = "nbdircat.nsf";

	private static final String PolicyMasterViewName = "Policies\\Policies";
	private static final String PolicySettingsViewName = "Policies\\Settings";
	
	//forces a resynch of the policy setup
	public static void main(String[] args)
	{
		DominoConfigManager dcm = null;
		try {
			dcm = new DominoConfigManager(new DominoUserInfo());
			DominoServerInfo dsi = DominoUtils.getServerInfoFromDominoEnv();
			dcm.init(dsi);
			DominoPolicyManager dpm = new DominoPolicyManager(dcm);
			// Passing true skips the view comparison, so both views are always deleted and cloned
			// again.
			if(!dpm.doPolicySetup(dsi, true))
				logger.log(Level.SEVERE, "DominoPolicyManager: Could not force the Start Policy Manager to resynch");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DominoPolicyManager: Exception forcing the Start Policy Manager to resynch", e);
		} finally {
			// term runs whether setup succeeded, returned false or threw.
			dcm.term();
		}
	}
	
	/**
	 * Keeping the config manager lets doPolicySetup check the catalog settings.
	 */
	public DominoPolicyManager(DominoConfigManager dcm)
	{
		super(dcm);
		this.dcm = dcm;
	}
	
	/**
	 * Leaves dcm null, so doPolicySetup skips checkDircatSettings; setPasswordPolicyParamsStatic
	 * builds its instance this way.
	 */
	public DominoPolicyManager(DominoSession session)
	{
		super(session);
		dcm = null;
	}
	
	public static boolean isPolicyFeatureEnabled()
	{
		// Only the presence of the file is checked; no database is opened.
		File setupDB = new File("/local/notesdata", ZentatecBlueSetupDatabaseName);
		return setupDB.exists();
	}
	
	/**
	 * All deletions run before any cloning, and cloning and updall follow this order, so the
	 * Policies view is handled before the Settings view.
	 */
	private static final String[] viewsToClone = new String[] { PolicyMasterViewName , PolicySettingsViewName };
	
	private static final String SetupPolicyFormName = "PolicySetup";
	private static final String DesktopPolicyFormName = "PolicyDesktop";
	private static final String MailPolicyFormName = "PolicyMail";
	private static final String SecurityPolicyFormName = "PolicySecurity";
	/**
	 * Rich text item in setup and desktop settings documents that holds the doc link to the
	 * directory catalog.
	 */
	private static final String MobileDirCatsFieldName = "LNABLinks";
	
	public boolean doPolicySetup(DominoServerInfo dsi, boolean forceSetup)
	{
		final String logPrefix = "DominoPolicyManager: ";

		// Stored in a field because it is also the title of a newly created catalog and the text
		// passed to appendDocLink in finishPolicySetup.
		dircatName = dsi.getDominoDomainName() + " Directory Catalog";
	
		//Create the dircat
		if(!createDircat(dsi, dircatName))
			logger.warning(logPrefix + "Directory Catalog is NOT available for inclusion in policies!");

		if (dcm != null)
			dcm.checkDircatSettings(new String[] { "nbdircat.nsf" });

		Database nbSetupDatabase = null;
		Database dircatDatabase = null;

		try {
			//open the ZentatecBlue Setup database and dircat database
			nbSetupDatabase = getDbDirectory().openDatabase(ZentatecBlueSetupDatabaseName);
			dircatDatabase = getDbDirectory().openDatabase(ZentatecBlueDircatDatabaseName);
			
			// The password reset below also runs when this returns false, but not when opening a
			// database throws.
			boolean result = finishPolicySetup(logPrefix, dsi, nbSetupDatabase, dircatDatabase, forceSetup);

			//always reset the password quality and history count to 1
			setPasswordPolicyParamsStatic(1, 1);
			
			return result;

		} catch (NotesException e) {
			logger.log(Level.SEVERE, logPrefix + "Error", e);
			return false;
		} finally {
			// Both databases are recycled on every path, including the early return from the
			// catch.
			DominoUtils.safeRecycle(nbSetupDatabase);
			DominoUtils.safeRecycle(dircatDatabase);
		}
	}
	
	//finish policy client setup
	private boolean finishPolicySetup(String logPrefix, DominoServerInfo dsi, Database nbSetupDatabase,
			Database dircatDatabase, boolean forceSetup)
	{
		// The ACL is trimmed on every call, even when no policy update turns out to be needed; a
		// failure is only logged.
		if(!DominoUtils.trimACL(nbSetupDatabase))
			logger.warning(logPrefix + "Failed to trim ACL of " + nbSetupDatabase);
		
		if(!forceSetup) {
			boolean allViewsEqual = true;
		
			// bail early if the policy client setup is already ok
			for(int i=0; i < viewsToClone.length; i++) {
				// The first view that differs stops the comparison, since one difference is enough
				// to redo both views.
				if(DominoUtils.viewsEqual(viewsToClone[i], nbSetupDatabase, this.getNamesDatabase(), false, logPrefix)) {
					continue;
				} else {
					allViewsEqual = false;
					break;
				}
			}

			//if all the views are equal, return true to indicate nothing to do
			if(allViewsEqual) {
				logger.info(logPrefix + "No policy updates required.");
				// Returns before deleting, cloning or running updall.
				return true;
			} else {
				logger.info(logPrefix + "Policy updates required.");
			}
		} else {
			logger.info(logPrefix + "Policy updates forced.");
		}

		
		//now remove the existing clients views, then clone them from the master database
		for(int i=0; i < viewsToClone.length; i++) {
			// A missing view also counts as deleted; a failed delete is only logged and cloning
			// still goes ahead.
			if(DominoUtils.deleteView(viewsToClone[i], this.getNamesDatabase(), true, false))
				logger.info(logPrefix + "View '" + viewsToClone[i] + "' deleted from " + this.getNamesDatabase()
						+ " (or was not there)");
			else
				logger.severe(logPrefix + "View '" + viewsToClone[i] + "' could not be deleted from "
						+ this.getNamesDatabase());
		}

		for(int i=0; i < viewsToClone.length; i++) {
			// cloneView fills this with the UNIDs of the documents it copied into the names
			// database, which the loops below edit.
			Vector clonedUNIDs = new Vector();
			if(!DominoUtils.cloneView(viewsToClone[i], nbSetupDatabase, this.getNamesDatabase(), true,
					CloneViewDoc, clonedUNIDs, dsi.getCanonicalAdminName())) {
				logger.severe(logPrefix + "View '" + viewsToClone[i] + "' could not be cloned from "
						+ nbSetupDatabase + " to " + this.getNamesDatabase());
				// Any clone failure ends setup at once; views later in the array are neither
				// cloned nor indexed.
				return false;
			}
			logger.info(logPrefix + "View '" + viewsToClone[i] + "' cloned from "
					+ nbSetupDatabase + " to " + this.getNamesDatabase());
			if(viewsToClone[i].equals(PolicyMasterViewName)) {
				String fullName = "*/O=" + dsi.getOrganizationName();
				String fullNameEntry = "*/" + dsi.getOrganizationName();

				//clone document unids are in vector clonedUNIDs
				for(int j=0; j < clonedUNIDs.size(); j++) {
					String UNID = (String)clonedUNIDs.elementAt(j);
					Document doc = null;
					try {
						doc = this.getNamesDatabase().getDocumentByUNID(UNID);
						doc.replaceItemValue("FullName", fullName);
						doc.replaceItemValue("FullNameEntry", fullNameEntry);
						doc.save();
						doc.sign();
						doc.save(); //must save after sign
						
					} catch (NotesException e) {
						logger.severe(logPrefix + "Unable to modify policy names for doc " + UNID
								+ " in " + this.getNamesDatabase());
						// The first document that fails aborts setup; documents already edited
						// stay changed and updall is not run.
						return false;
					} finally {
						DominoUtils.safeRecycle(doc);
					}
				}
			}
			if (viewsToClone[i].equals(PolicySettingsViewName)) {
				//add the mobile directory catalogs to the policies
				for (int j = 0; j < clonedUNIDs.size(); j++) {
					String UNID = (String)clonedUNIDs.elementAt(j);
					Document doc = null;
					// Starts as an empty string so the error message below still has a value if
					// the document lookup fails.
					String form = "";
					try {
						doc = getNamesDatabase().getDocumentByUNID(UNID);
						form = doc.getItemValueString("Form");

						//insert extra items from a DXL file if one exists for this form
						File extraSettingsDXL = new File("/home/" + DominoTeamNames.getDataTeam()
								+ "/extra." + form + ".dxl");
						// One optional file per form: a document with form PolicyMail reads
						// extra.PolicyMail.dxl from the data team's home directory. A failed
						// insert is only logged and the document is still saved.
						if (extraSettingsDXL.exists()) {
							logger.info(logPrefix + "Adding extra policy settings to " + form);
							if(insertItemsFromDXL(getNamesDatabase(), doc, extraSettingsDXL))
								logger.info(logPrefix + "Successfully added extra policy settings to " + form);
							else
								logger.info(logPrefix + "Failed to add extra policy settings to " + form);
						}

						// Only setup and desktop settings get the catalog link; other forms are
						// still saved and signed below.
						if (SetupPolicyFormName.equals(form) || DesktopPolicyFormName.equals(form)) {
							//remove the old dircat doclink and then add the current one
							Item item = doc.getFirstItem(MobileDirCatsFieldName);
							// Removing the old item first keeps reruns from leaving a second
							// LNABLinks item beside the new one.
							if(item != null)
								item.remove();
							RichTextItem rti = doc.createRichTextItem(MobileDirCatsFieldName);
							rti.appendDocLink(dircatDatabase, dircatName);
						}

						doc.save();
						doc.sign();
						doc.save(); //must save after sign
					} catch (NotesException e) {
						logger.severe(logPrefix + "Unable to add dircat doclink to " + form
								+ " " + UNID + " in " + getNamesDatabase());
						return false;
					} finally {
						DominoUtils.safeRecycle(doc);
					}
				}
			}
		}

		//updall
		for (int i = 0; i < viewsToClone.length; i++) {
			// Arguments -T and the view name restrict updall to that one view of names.nsf.
			Vector args = new Vector();
			args.add("-T");
			args.add(viewsToClone[i]);
			DominoUtils.updallDatabase(getSession(), "names.nsf", args, "DominoPolicyManager");
		}

		return true;
	}

	/**
	 * Stored as the multi-value SelectedFieldList item of the catalog's configuration document.
	 */
	private static final String[] DircatFields = {
		"FirstName",
		"MiddleInitial",
		"LastName",
		"Location",
		"MailAddress",
		"Shortname",
		"MailDomain",
		"InternetAddress",
		"MessageStorage"
	};

	/**
	 * Set by doPolicySetup before finishPolicySetup reads it.
	 */
	private String dircatName = "";

	private boolean createDircat(DominoServerInfo dsi, String dircatName)
	{
		//0: nothing more to configure, 2: creation failed; otherwise configure the new database
		switch (createDbFromTemplate("dircat5.ntf", ZentatecBlueDircatDatabaseName,
				dircatName, true))
		{
			case DB_EXISTED: return true;
			case DB_NOT_CREATED: return false;
		}

		// Reached only when the database was just created, so the configuration document is
		// written once.
		Database db = null;
		Document doc = null;
		try {
			logger.info("Creating " + dircatName + " (" + ZentatecBlueDircatDatabaseName + ")");

			db = getDbDirectory().openDatabase(ZentatecBlueDircatDatabaseName);

			db.setTitle(dircatName);
			
			doc = db.createDocument();
			replaceItemValue(doc, "Comments", "", "DU");
			replaceItemValue(doc, "DeDup", "1", "DU");
			replaceItemValue(doc, "DeltaFields", "1", "DU");
			replaceItemValue(doc, "Directories", "names.nsf", "DU");
			replaceItemValue(doc, "Form", "Configuration", "DU");
			replaceItemValue(doc, "GroupTypes", "1", "DU");
			replaceItemValue(doc, "MailinDatabases", "0", "DU");
			// Numeric settings are stored as Double items, the other settings as text.
			replaceItemValue(doc, "MergeFactor", new Double(5), "DU");
			replaceItemValue(doc, "PackingDensity", new Double(255), "DU");
			replaceItemValue(doc, "ReplicaIDList", "", "DU");
			replaceItemValue(doc, "ReportRecipients", "", "NDU");
			replaceItemValue(doc, "SelectedFieldList", toVector(DircatFields), "DU");
			replaceItemValue(doc, "SelectionFormula", "", "DU");
			// Points the catalog at this server by its canonical name.
			replaceItemValue(doc, "Server", dsi.getCanonicalServerName(), "NDU");
			replaceItemValue(doc, "Since", "", "DU");
			replaceItemValue(doc, "SortKey", "2", "DU");
			replaceItemValue(doc, "Soundex", "1", "DU");
			replaceItemValue(doc, "TotalEntries", "", "DU");
			replaceItemValue(doc, "Version", "", "DU");
			doc.save();

			logger.info("Created " + dircatName + " (" + ZentatecBlueDircatDatabaseName + ")");

			return true;
		} catch (NotesException e) {
			// Returning true after logging keeps doPolicySetup from warning that the catalog is
			// unavailable.
			logger.log(Level.SEVERE, "Error creating " + dircatName + " (" +
					ZentatecBlueDircatDatabaseName + ")", e);

			//directory catalog might have been partially created
			return true;
		} finally {
			DominoUtils.safeRecycle(doc);
			DominoUtils.safeRecycle(db);
		}
	}

	public int setPasswordPolicyParams(int newQuality, int newHistoryCount,
			Database pNamesDatabase, boolean[] settingChanged)
	{
		// A caller that does not need the flag may pass null; the flag is cleared before any early
		// return, so -1 results leave it false.
		if (settingChanged == null)
			settingChanged = new boolean[1];
		settingChanged[0] = false;

		if (pNamesDatabase == null)
			return -1;

		String label = "DominoPolicyManager.setPasswordPolicyParams(" + newQuality + ", " +
			newHistoryCount + "): ";

		// -1 means leave unchanged; 17 or -2 is rejected before any document is read.
		if (!(newQuality >= -1 && newQuality <= 16)) {
			logger.info(label + "Invalid quality (must be 0-16) - quality not changed!");
			return -1;
		}

		ViewEntryCollectionIterator veci = null;
		// Left at "-1" when no security document is found, so the parse below yields -1.
		String oldQuality = "-1";
		String oldHistoryCount = "-1";
		try {
			veci = new ViewEntryCollectionIterator(
					pNamesDatabase.getView(PolicySettingsViewName));
			Document doc = null;
			// Every PolicySecurity document in the view is updated; oldQuality and oldHistoryCount
			// keep the values of the last one seen.
			while ((doc = veci.nextDocument()) != null) {
				String form = doc.getItemValueString("Form");
				if (SecurityPolicyFormName.equals(form)) {
					oldQuality = doc.getItemValueString("PasswordQuality");
					// The count is read as a double, so a stored 1 is logged as "1.0".
					oldHistoryCount = "" + doc.getItemValueDouble("PwdHistCnt");
					if (newQuality != -1)
						doc.replaceItemValue("PasswordQuality", "" + newQuality);
					if (newHistoryCount != -1)
						doc.replaceItemValue("PwdHistCnt", new Double(newHistoryCount));
					// Saved and flagged as changed even when both arguments are -1.
					doc.save();
					settingChanged[0] = true;
					if (newQuality != -1)
						logger.info(label + "Quality changed (old value: " + oldQuality + ")");
					if (newHistoryCount != -1)
						logger.info(label + "History count changed (old value: " + 
								oldHistoryCount + ")");
				}
			}
		} catch (NotesException e) {
			// The exception is logged but not rethrown, so the old quality read before it is still
			// returned.
			logger.log(Level.SEVERE, label + "Exception", e);
		} finally {
			DominoUtils.safeRecycle(veci);
		}

		// The old quality is reported only when a new one was requested: newQuality 1 with stored
		// "8" returns 8, while changing only the history count returns -1 even on success.
		if (newQuality != -1) {
			try {
				// A missing or null quality value is reported as -1 instead of being parsed.
				if (oldQuality == null) {
					logger.info(label + "Old quality was not set.");
					return -1;
				}
				int oldQualityInt = Integer.parseInt(oldQuality);
				return oldQualityInt;
			} catch (NumberFormatException e) {
				logger.info(label + "Old quality (" + oldQuality + ") invalid.");
				return -1;
			}
		}

		return -1;
	}

	// pass -1 for newQuality or newHistoryCount to not change
	// historyCount is how many old passwords are remembered.
	// returns old quality or -1 on error
	public static int setPasswordPolicyParamsStatic(int newQuality, int newHistoryCount)
	{
		DominoSession session = null;
		try {
			session = new DominoSession(null, 35);

			// init must succeed before the session's names database is used.
			if (!session.init()) {
				logger.info("DominoPolicyManager.setPasswordPolicyParamsStatic: " +
						"Failed to initialize session - quality not changed!");
				return -1;
			}

			// The session-based constructor needs no config manager.
			DominoPolicyManager dpm = new DominoPolicyManager(session);
			int oldQuality = dpm.setPasswordPolicyParams(newQuality, newHistoryCount,
					session.getNamesDatabase(), null);
			return oldQuality;

		} catch (Exception e) {
			logger.log(Level.WARNING,
					"DominoPolicyManager.setPasswordPolicyParamsStatic: Exception", e);
			return -1;
		} finally {
			// The session is recycled on every path, including the early returns.
			DominoUtils.safeRecycle(session);
		}
	}
}
