/*
 * Turns DAOS on or off for a set of Domino databases by running the server's compact program once
 * per database. The state to set comes from the -daos option or, by default, from the DAOSEnable
 * item of the server document, where "1" means on. The databases are the ones named on the command
 * line or, with -all, every user's mail file plus mail.box. execute resolves the state first, then
 * the list, then runs compact, and invoke runs main in a separate Java process.
 */
package com.zentatec.domino;

import com.zentatec.logging.StdoutHandler;
import com.zentatec.utils.ExternalProcess;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Document;

public class DominoDAOSManager
{
	private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoDAOSManager");

	/**
	 * Values of getDAOSStateFrom. Any value other than DAOS_ON or DAOS_OFF makes the state be read
	 * from the server document.
	 */
	private static final int DAOS_FROM_SERVER = 0;
	private static final int DAOS_ON = 1;
	private static final int DAOS_OFF = 2;

	/**
	 * With doAll, the user mail files and mail.box are appended to this same Vector, so the
	 * caller's list grows.
	 */
	private final Vector databases;
	private final boolean doAll;
	private final int getDAOSStateFrom;

	public DominoDAOSManager(Vector databases, boolean doAll, int getDAOSStateFrom)
	{
		this.databases = databases;
		this.doAll = doAll;
		this.getDAOSStateFrom = getDAOSStateFrom;
	}

	/**
	 * A failure while reading the state or building the list throws before any database is
	 * touched.
	 */
	public void execute() throws Exception
	{
		boolean DAOSStateToSet = determineDAOSStateToSet();
		Vector databasesToActOn = determineDatabasesToActOn();
		setDAOSStateOfDatabases(DAOSStateToSet, databasesToActOn);
	}

	private boolean determineDAOSStateToSet() throws Exception
	{
		if (getDAOSStateFrom == DAOS_ON) {
			return true;
		} else if (getDAOSStateFrom == DAOS_OFF) {
			return false;
		}
		
		// Get DAOS State from Domino Server Doc
		DominoSession ds = new DominoSession(new DominoUserInfo(), 35);
		Document serverDoc = null;
		try {
			ds.init();
			serverDoc = ds.getServerDoc(null);
			String DAOSEnable = serverDoc.getItemValueString("DAOSEnable");
			// Any value other than "1", empty included, means off.
			return "1".equals(DAOSEnable);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DominoDAOSManager: Failed to get DAOS state from server!", e);
			throw e;
		} finally {
			ds.term();
			DominoUtils.safeRecycle(serverDoc);
			DominoUtils.safeRecycle(ds);
		}
	}
	
	private Vector determineDatabasesToActOn() throws Exception
	{
		if (!doAll) {
			return databases;
		}
		DominoUserManager dum = new DominoUserManager(35, true);
		try {
			dum.init();
			HashSet users = dum.getUsers();
			Iterator it = users.iterator();
			while (it.hasNext()) {
				String user = (String) it.next();
				// Each user maps to mail/<user>.nsf. Databases named on the command line stay
				// ahead of these, and mail.box is added last.
				databases.add("mail/" + user + ".nsf");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DominoDAOSManager: Failed to get user list!", e);
			throw e;
		} finally {
			dum.term();
		}
		databases.add("mail.box");
		return databases;
	}
	
	private void setDAOSStateOfDatabases(boolean DAOSOn, Vector databasesToActOn)
	{
		Iterator it = databasesToActOn.iterator();
		while (it.hasNext()) {
			String database = (String) it.next();
			setDAOSStateOfDatabase(DAOSOn, database);
		}
	}
	
	/**
	 * Builds the compact command line with the database as its last argument and runs it. The on
	 * and off cases pass different flag sets, followed by -daos on or -daos off. A non-zero exit
	 * is only logged, so the remaining databases are still processed.
	 */
	private void setDAOSStateOfDatabase(boolean DAOSOn, String database)
	{
		Vector args = new Vector();

		args.add("/opt/ibm/lotus/bin/compact");
		if (DAOSOn) {
			args.add("-v");
			args.add("-n");
			args.add("-daos");
			args.add("on");
		} else {
			args.add("-V");
			args.add("-N");
			args.add("-daos");
			args.add("off");
		}
		args.add(database);
		
		String logPrefix = "DominoDAOSManager:[" + database + "]: ";
		logger.info(logPrefix + "Setting DAOS " + (DAOSOn ? "'on'" : "'off'"));
		ExternalProcess ep = new ExternalProcess(args);
		ep.setLogPrefix(logPrefix);
		ep.setOutputLogging(true, true);
		ep.setOutputLogger(logger);
		ep.run();
		if (ep.getExitStatus() != 0) {
			logger.warning(logPrefix + "Error setting DAOS state!");
		}
	}

	// Launching

	public static boolean invoke(String[] args) {
		// Starts a new JVM that runs this class's main with the given arguments and sends its
		// output to this logger. Returns true only when that process exits with 0.
		Vector argv = ExternalProcess.createJavaArgs("com.zentatec.domino.DominoDAOSManager", null, null);
		for (int i = 0; i < args.length; i++) {
			argv.add(args[i]);
		}
		ExternalProcess ep = new ExternalProcess(argv);
		ep.setOutputLogging(true, true);
		ep.setOutputLogger(logger);
		ep.run();
		return (ep.getExitStatus() == 0);
	}

	// main

	private static void usage() {
		logger.info("DominoDAOSManager usage:" );
		logger.info("    [-all]          (process all user mail files and mail.box)");
		logger.info("    [-daos on|off]  (assume given DAOS state, default = server's DAOS state)");
		logger.info("    [<database>...] (database(s) to process, relative to /local/notesdata)");
		logger.info("");
		logger.info("Either -all or specific database(s) must be given.");
		System.exit(1);
	}

	/**
	 * No arguments at all, or no databases without -all, prints usage and exits with 1, as does a
	 * missing or unknown -daos value. Every other argument, including unknown ones that start with
	 * a dash, is taken as a database name. The exit status is 0 on success and -1 when execute
	 * throws, which is what invoke checks.
	 */
	public static void main(String[] args) {
		StdoutHandler.modifyRootLogger();
		if (args.length == 0) {
			usage(); // will exit
		}
		logger.info("DominoDAOSManager: Begins...");
		Vector databases = new Vector();
		boolean doAll = false;
		int getDAOSStateFrom = DAOS_FROM_SERVER;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-all")) {
				doAll = true;
			} else if (args[i].equalsIgnoreCase("-daos")) {
				if (i == args.length - 1) {
					logger.info("DominoDAOSManager: Missing option after '-daos' (should be 'on' or 'off')");
					System.exit(1);
				}
				// Consumes the value after -daos so the loop does not treat it as a database name.
				String option = args[++i];
				if ("on".equalsIgnoreCase(option)) {
					getDAOSStateFrom = DAOS_ON;
				} else if ("off".equalsIgnoreCase(option)) {
					getDAOSStateFrom = DAOS_OFF;
				} else {
					logger.info("DominoDAOSManager: Unknown option after '-daos': " + option + " (should be 'on' or 'off')");
					System.exit(1);
				}
			} else {
				databases.add(args[i]);
			}
		}
		if (!doAll && databases.size() == 0) {
			usage(); // will exit
		}
		DominoDAOSManager ddm = new DominoDAOSManager(databases, doAll, getDAOSStateFrom);
		try {
			ddm.execute();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DominoDAOSManager: Exception occurred.", e);
			System.exit(-1);
		}
		logger.info("DominoDAOSManager: Done.");
		System.exit(0);
	}
	
}
