package com.zentatec.domino;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.DateTime;
import lotus.domino.NotesException;
import lotus.domino.Registration;

/**
 * This is a wrapper for the lotus.domino.Registration class.  It does the grunt work of connecting to a given Domino server
 * and using it to perform new user, new server, cross-certify, and recertify operations.
 */
public class DominoRegistrar extends DominoSession
{
	private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoRegistrar");

	/**
	 * May be null; both registrars then pass null to setRegistrationServer.
	 */
	private DominoName registrationServer;
	private Registration userReg;
	private Registration serverReg;

	// Exception texts after which registerNewUser() tells the caller that a retry is probably warranted.

	// This exception is thrown if you try to create a mail file and the mailfile name specified is already in use
	private static final String MailFileExistsExceptionText =
			"A file with this person's mail file name already exists.  Supply a unique name for this person's mail file." ;

	// This exception is thrown if the certifier log cannot be written to, e.g. while another process or person holds it.
	private static final String CertifierLogExceptionText =
			"You are not allowed to update the certifier log" ;

	// This exception is thrown when another user or process has a lock on a file and we need to write to that file.
	private static final String DatabaseInUseExceptionText =
			"Database is currently in use by you or another user";

	// This exception is thrown when a cached database was modified on disk.  A dbcache flush is issued below.
	private static final String FileModifiedExceptionText =
			"File modified at operating-system level while cached, please retry open.";

/**
 * Constructs a new DominoRegistrar.  Call init() immediately after object construction.
 * 
 * @param   registrationServer        The server to use for new user and new server registrations.  May be null.
 */
	public DominoRegistrar(DominoName registrationServer)
	{
		// The session is created without a server name.
		super(null, COMMON_ACTION_DONT_WAIT_FOR_SERVER);
		this.registrationServer = registrationServer;
	}


/**
 * Initializes the DominoRegistrar.  Call immediately after object construction.  Initialization may take some time since the
 * underlying DominoSession is initialized.  See the DominoSession documentation for details.
 */
	@Override
	public boolean init()
	{
		// The session must be up first, because both Registration objects are created from
		// getSession(). The method returns false at the first failure, and term() releases
		// whatever was created.
		if (!super.init()) {
			logger.severe("Session failed to initialize - cannot continue!");
			return false;
		}

		userReg = createUserRegistrar();
		if (userReg == null) {
			logger.severe("No user registrar - cannot continue!");
			return false;
		}

		serverReg = createServerRegistrar();
		if (serverReg == null) {
			logger.severe("No server registrar - cannot continue!");
			return false;
		}

		return true;
	}


/**
 * Terminates the DominoRegistrar.  Call when you have finished using this DominoRegistrar.
 */
	@Override
	public void term()
	{
		// The registrars are recycled before super.term(), since they belong to the session being
		// terminated.
		DominoUtils.safeRecycle(userReg);
		userReg = null;

		DominoUtils.safeRecycle(serverReg);
		serverReg = null;

		super.term();
	}


/**
 * Create the "user" Registration object that will create users and re-certify them.
 */
	private Registration createUserRegistrar()
	{
		// Ownership rule: on success reg is set to null before the return, so the finally block
		// recycles the object only on a failure path.
		Registration reg = null;
		try {

			reg = getSession().createRegistration();
			reg.setRegistrationServer(registrationServer == null ? null : registrationServer.getCanonical());
			reg.setCreateMailDb(true);

			//Set 100 year expiry
			DateTime dt = getSession().createDateTime("Today");
			// createDateTime("Today") gives a date only; setNow() adds the current time before the
			// 100-year shift.
			dt.setNow();
			dt.adjustYear(100);
			reg.setExpiration(dt);

			reg.setIDType(172);
			reg.setMinPasswordLength(0);
			reg.setNorthAmerican(true);
			reg.setRegistrationLog("log.nsf");
			reg.setUpdateAddressBook(true);
			// Unlike the server registrar, user IDs are not stored in the address book.
			reg.setStoreIDInAddressBook(false);
			reg.setMailSystem(3);

			// A missing template throws into the catch below, so this registrar is null and init()
			// returns false.
			String mailTemplateFile = getMailTemplateFile();
			if (mailTemplateFile == null) {
				throw new Exception("Could not find suitable mail template!");
			} else {
				logger.info("DominoRegistrar: Will create user mail databases using mail template: " + mailTemplateFile);
				reg.setMailTemplateName(mailTemplateFile);
			}

			// Handing off through temp keeps the finally block from recycling the object being
			// returned.
			Registration temp = reg;
			reg = null;
			return temp;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to setup Registration", e);
			return null;
		} finally {
			DominoUtils.safeRecycle(reg);
		}
	}


/**
 * Returns the mail template file to actually use.  This takes into account availability of actual ntf files and the possibility
 * that Notes major revision may be 7 and thus its template should be used.
 */
	private String getMailTemplateFile()
	{
		// On release 7 the directory scan is skipped.
		String dominoMajor = getNotesMajorRelease();
		if ("7".equals(dominoMajor)) {
			return "dwa7.ntf";
		}

		Vector mailTemplateVersions = new Vector();

		//Search for all installed mail templates in the Domino data directory; the highest number is the one we use.
		new File("/local/notesdata").listFiles(new FilenameFilter() {
			// Names whose middle part is not an integer, such as "mail.ntf" where it is empty,
			// fail parseInt and are skipped.
			public boolean accept(File dir, String name) {
				try {
					//Find names of the form mailxx.ntf
					if (name.startsWith("mail") && name.endsWith(".ntf")) {

						//Get 'xx' in 'mailxx.ntf'
						String version = name.substring(4, name.length()-4);

						//Throws an exception if what we've got isn't actually an integer.
						Integer.parseInt(version);

						//If we got here it must be some number.
						mailTemplateVersions.add(version);
					}
				} catch (Exception e) {}
				return false;
			}
		});

		if (mailTemplateVersions.size() == 0) {
			return null; //Didn't find anything.
		}

		// With two or more entries the versions are compared as release numbers, not as
		// integers.
		if (mailTemplateVersions.size() == 1) {
			return "mail" + (String)mailTemplateVersions.firstElement() + ".ntf"; //We found one, use it.
		}

		//We have several mail templates - need to find the highest one.

		int longestVersion = 0;
		for (int i=0; i < mailTemplateVersions.size(); i++) {
			String version = (String)mailTemplateVersions.elementAt(i);
			if (!version.startsWith("1")) {
				version = "0" + version; //Single-digit major release; align it with two-digit majors such as 10
			}
			if (version.length() > longestVersion) {
				longestVersion = version.length();
			}
		}

		//The mail template file name suffix is actually a version number.  eg. mail65.ntf corresponds
		//to Domino 6.5.  Therefore a simple way to arrive at the highest value is to pad all version
		//strings with trailing zeros then sort (alphabetically) and take last one.
		String[] sorted = new String[mailTemplateVersions.size()];
		HashMap longToShort = new HashMap();
		for (int i=0; i < mailTemplateVersions.size(); i++) {
			String version = (String)mailTemplateVersions.elementAt(i);
			sorted[i] = version.startsWith("1") ? version : "0" + version;
			// Example: "8", "65" and "85" become "080", "065" and "085" and sort to "085", giving
			// mail85.ntf. "9" and "10" become "09" and "10", so mail10.ntf wins. "6" and "60" both
			// pad to "060", and the later one overwrites the map entry.
			while (sorted[i].length() < longestVersion) {
				sorted[i] += '0';
			}
			longToShort.put(sorted[i], version);
		}

		Arrays.sort(sorted); //Produces an ascending order

		// sorted has at least two entries here, so the last index is valid.
		String version = sorted[sorted.length-1]; //Grab the last one
		version = (String)longToShort.get(version); //Translate it back to its short version (eg. 65 instead of 65000)

		return "mail" + version + ".ntf";
	}


/**
 * Create the "server" Registration object that will create servers and cross-certify them.
 */
	private Registration createServerRegistrar()
	{
		Registration reg = null;
		try {

			reg = getSession().createRegistration();
			reg.setRegistrationServer(registrationServer == null ? null : registrationServer.getCanonical());

			//Set 100 year expiry
			DateTime dt = getSession().createDateTime("Today");
			dt.setNow();
			dt.adjustYear(100);
			reg.setExpiration(dt);

			reg.setIDType(172);
			reg.setMinPasswordLength(0);
			reg.setNorthAmerican(true);
			reg.setRegistrationLog("log.nsf");
			reg.setUpdateAddressBook(true);
			reg.setStoreIDInAddressBook(true);

			Registration temp = reg;
			reg = null;
			return temp;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to setup Registration", e);
			return null;
		} finally {
			DominoUtils.safeRecycle(reg);
		}
	}


/**
 * Uses registration object to create a new Domino user account.
 * 
 * @return 0 for successful creation.
 *         1 for failed creation.
 *         2 for failed creation, where we have determined that retry is probably warranted (see comments in the code).
 */
	public int registerNewUser(
			String   username,
			String   password,
			String   firstName,
			String   middleInitial,
			String   lastName,
			String   mailInternetAddress,
			int      mailQuota,
			String   userMailFile,
			DominoName userMailServer)
	{
	    String label = "DominoRegistrar.registerNewUser(" + username + "): ";

	    //Log some key arguments (but not the password itself).
	    logger.info(label
	    		+ "password: " + (password == null ? "null" : "non-null")
	    		+ ", First/Middle/Last: " + firstName + "/" + middleInitial + "/" + lastName
	    		+ ", mailInternetAddress: " + mailInternetAddress + ", mailQuota: " + mailQuota
	    		+ ", userMailFile: " + userMailFile);

		//Check that we have a certifier ID to use - without one we are going nowhere...
		File certifierIDFile = PasswordAndIDManager.getValidatedCertifierIDFile();
		if (certifierIDFile == null) {
			logger.severe(label + "Cannot get certifier ID file - cannot register new users.");
			return 1;
		}

		try {

			// userReg is reused across calls, so every per-user setting is applied again on each
			// call instead of relying on earlier state.
			userReg.setShortName(username);
			userReg.setMailQuotaSizeLimit(mailQuota);
			userReg.setMailInternetAddress(mailInternetAddress);
			// A null userMailFile turns off mail database creation and is passed below as an empty
			// string.
			userReg.setCreateMailDb(userMailFile != null);
			userReg.setCertifierIDFile(certifierIDFile.getAbsolutePath());

			logger.info(label + "Begin...");

			//Perform new user registration.
			boolean result = userReg.registerNewUser(
					lastName,
					PasswordAndIDManager.getUserIDFile(username).getAbsolutePath(),
					userMailServer == null ? "" : userMailServer.getCanonical(),
					firstName,
					middleInitial,
					PasswordAndIDManager.getCertifierPassword(),
					"",
					"",
					userMailFile == null ? "" : userMailFile,
					"",
					password);

			logger.info(""); //Blank line for readability
			if (!result) {
				logger.severe(label + "Failed!");
				return 1;
			} else {
				logger.info(label + "Succeeded");
				return 0;
			}

		} catch (NotesException e) {
			logger.log(Level.SEVERE, label + "Failed! NotesException.id: " + e.id, e);
			// The cache is flushed on every NotesException before the text is matched, so a retry
			// after the file-modified case starts with a flushed cache.
			server("dbcache flush");
			// Each retry case matches a substring of the exception text, so any change to the
			// wording breaks the match.
			if (e.text.indexOf(MailFileExistsExceptionText) >= 0) {
				return 2; //Tell caller to retry after delay since removal of an old mail nsf may not have completed
			}
			if (e.text.indexOf(CertifierLogExceptionText) >= 0) {
				return 2; //Tell caller to retry just in case cert.log just happened to be in use
			}
			if (e.text.indexOf(DatabaseInUseExceptionText) >= 0) {
				return 2; //Tell caller to retry just in case offending database will soon be unlocked
			}
			if (e.text.indexOf(FileModifiedExceptionText) >= 0) {
				return 2; //Tell caller to retry now that the dbcache has been flushed
			}
			// Any other Notes error is treated as a plain failure.
			return 1;
		}
	}


/**
 * Recertifies the given user's Notes ID file using the certifier ID file.
 */
	public boolean recertifyUser(String username)
	{
		String label = "DominoRegistrar.recertifyUser: ";

		//Check that we have a certifier ID to use - without one we are going nowhere...
		File certifierIDFile = PasswordAndIDManager.getValidatedCertifierIDFile();
		if (certifierIDFile == null) {
			logger.severe(label + "Cannot get certifier ID file - cannot recertify user.");
			return false;
		}

		try {

			// Only the certifier file is set here. Other settings stay as the last registerNewUser
			// call left them.
			userReg.setCertifierIDFile(certifierIDFile.getAbsolutePath());

			logger.info(label + "Begin...");
			boolean result = userReg.recertify(
				PasswordAndIDManager.getUserIDFile(username).getAbsolutePath(),
				PasswordAndIDManager.getCertifierPassword(),
				"");
			if (!result) {
				logger.severe(label + "Failed!");
				return false;
			} else {
				logger.info(label + "Succeeded");
				return true;
			}

		} catch (NotesException e) {
			logger.log(Level.SEVERE, label + "Failed!", e);
			return false;
		}
	}


/**
 * Uses registration object to create a new Domino server.
 * 
 * @return  true if the registration succeeded.
 *          false if the registration failed.
 */
	public boolean registerNewServer(String dominoDomain, String serverName, String serverPassword, String serverIDFile)
	{
		String label = "DominoRegistrar.registerNewServer[" + serverName + "/" + dominoDomain + "]: ";

		//Check that we have a certifier ID to use - without one we are going nowhere...
		File certifierIDFile = PasswordAndIDManager.getValidatedCertifierIDFile();
		if (certifierIDFile == null) {
			logger.severe(label + "Cannot get certifier ID file - cannot register new servers.");
			return false;
		}

		try {

			// serverReg is shared with crossCertify(), so the certifier file is set again on every
			// call.
			serverReg.setCertifierIDFile(certifierIDFile.getAbsolutePath());

			logger.info(label + "Begin (pw is " + (serverPassword == null ? "null" : "non-null") + ")...");
			boolean result = serverReg.registerNewServer(
					serverName,
					serverIDFile,
					dominoDomain,
					serverPassword, //server password - (as opposed to certifier password)
					PasswordAndIDManager.getCertifierPassword()
					);
			logger.info(""); //Blank line for readability
			if (!result) {
				logger.severe(label + "Failed!");
				return false;
			} else {
				logger.info(label + "Succeeded");
				return true;
			}

		} catch (NotesException e) {
			logger.log(Level.SEVERE, label + "Failed!", e);
			return false;
		}
	}


/**
 * Uses registration object to cross-certify the given server ID file, then returning the result.
 * 
 * @return  true if the cross-certification succeeded.
 *          false if the cross-certification failed.
 */
	public boolean crossCertify(String serverIDFile)
	{
		String label = "DominoRegistrar.crossCertify: ";

		//Check that we have a certifier ID to use - without one we are going nowhere...
		File certifierIDFile = PasswordAndIDManager.getValidatedCertifierIDFile();
		if (certifierIDFile == null) {
			logger.severe(label + "Cannot get certifier ID file - cannot cross-certify.");
			return false;
		}

		try {
			
			logger.info(label + "Begin...");

			// The certifier file is set after the Begin log line but before crossCertify, which
			// needs it.
			serverReg.setCertifierIDFile(certifierIDFile.getAbsolutePath());
			boolean result = serverReg.crossCertify(serverIDFile, PasswordAndIDManager.getCertifierPassword());
			if (!result) {
				logger.severe(label + "Failed!");
				return false;
			} else {
				logger.info(label + "Succeeded");
				return true;
			}

		} catch (NotesException e) {
			logger.log(Level.SEVERE, label + "Failed!", e);
			return false;
		}
	}

}
