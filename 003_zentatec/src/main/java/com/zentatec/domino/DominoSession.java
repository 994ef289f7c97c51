package com.zentatec.domino;

import com.zentatec.logging.FX;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.ObjectFilter;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.View;

public class DominoSession
{
	private static Logger logger = Logger.getLogger(DominoSession.class.getName());
	protected String logPrefix = "DominoSession";

	/** The identity used for accessing Domino data. */
	private DominoUserInfo dui;

	/**
	 * Indicates that no actions should be performed within init().
	 */
	public static final int COMMON_ACTION_NONE                      = 0;
	/**
	 * If set, then the DominoDirectory object will be initialized in
	 * init().
	 */
	public static final int COMMON_ACTION_GET_DBDIR                 = 1;
	/**
	 * If set, then the names database (names.nsf) will be initialized in
	 * init(), but, if this failed, then init() will fail.
	 */
	public static final int COMMON_ACTION_OPEN_NAMES_DB             = COMMON_ACTION_GET_DBDIR | 2;
	/**
	 * If set, then the names database (names.nsf) will be initialized in
	 * init().  If an exception occurs, it will be silent.  It will only
	 * be logged at the INFO level instead of SEVERE.  This is useful, for
	 * instance, to avoid logging ugly stack traces when a member server is
	 * starting up.
	 */
	public static final int COMMON_ACTION_OPEN_NAMES_DB_IF_POSSIBLE = COMMON_ACTION_GET_DBDIR | 8;
	/**
	 * If set, then a DominoAdminProcess object will be created.
	 */
	public static final int COMMON_ACTION_CREATE_ADMINP             = 16;
	/**
	 * By default, DominoSession will wait for a few ports that it needs to
	 * be up before doing anything.  This option bypasses that behaviour.
	 */
	public static final int COMMON_ACTION_DONT_WAIT_FOR_SERVER      = 32;
	
	/**
	 * What the user wants us to do at init time.  This should always
	 * be set to one of the COMMON_ACTION_* values (or, more likely, a bitwise
	 * combination of them).
	 */
	private int commonActions;

	/**
	 * Once it has been initialized, this is used every operation to make sure
	 * that we don't keep doing initThread/termThread over and over.
	 */
	private boolean dominoThreadInited;

	class DominoObjectHolder
	{

		/** Object used to access all of the other Domino objects. */
		private Session session;
		/** Whether or not this session was created by us, and is therefore safe
		 *  to throw away.  If this is false, then the session exists elsewhere,
		 *  and needs to hang around for the wrapped objects depending on it to
		 *  work.
		 */
		private boolean sessionRecyclable;

		/** Database directory, used to open and create databases. */
		private DbDirectory dbDirectory;
		private boolean dbDirectoryRecyclable;

		/** The names database (names.nsf). */
		private Database namesDatabase;
		private boolean namesDatabaseRecyclable;

		/** Admin process */
		private DominoAdminProcess dominoAdminProc;
		private boolean dominoAdminProcRecyclable;

		public DominoObjectHolder(){
		}

		/**
		 * Copy the object holder from another holder.  This is very dangerous
		 * because we are now left with two objects, and two threads that think
		 * they own them.  We are careful to make sure they dont recycle them.
		 * 
		 * It is, however, important to copy the holder from one session to
		 * another, because the other session(s) may have already done the work
		 * which may have partially initialized the session, and/or connected.
		 * 
		 * Be sure to use {@link DominoSession#DominoSession(DominoSession)} to
		 * create the second session (instead of calling
		 * {@link DominoSession#init()} on the second session).
		 * 
		 * @param other
		 */
		public void copyFrom(DominoObjectHolder other){
			// Release anything this holder created itself before taking the other holder's
			// references. The recyclable flags all end up false, so this holder never recycles the
			// copied objects; only the source holder may do that.
			recycleEverything();
			session       = other.session;
			dbDirectory   = other.dbDirectory;
			namesDatabase = other.namesDatabase;
			dominoAdminProc = other.dominoAdminProc;
			
			// MUST NOT SET RECYCLABLE FLAGS - so that we dont try to recycle
			// objects in other threads too (potentially causing all sorts of
			// crashes)!
		}

		public void recycleEverything(){
			if (dominoAdminProcRecyclable){
				DominoUtils.safeRecycle(dominoAdminProc);
			}
			dominoAdminProcRecyclable = false;
			dominoAdminProc = null;

			if (namesDatabaseRecyclable){
				DominoUtils.safeRecycle(namesDatabase);
			}
			namesDatabaseRecyclable = false;
			namesDatabase = null;

			if (dbDirectoryRecyclable){
				DominoUtils.safeRecycle(dbDirectory);
			}
			dbDirectoryRecyclable = false;
			dbDirectory = null;

			if (sessionRecyclable){
				DominoUtils.safeRecycle(session);
			}
			sessionRecyclable = false;
			session = null;
		}

		/**
		 * Created on first use. The Notes thread is initialized at most once per DominoSession,
		 * tracked by dominoThreadInited. If that fails, or creation throws NotesException, null is
		 * returned and session stays null, so the next call tries again.
		 */
		public Session getSession(){
			if (session == null){
				if (! dominoThreadInited){
					if (! DominoThreadManager.sinitThread(logPrefix)){
						logger.severe(logPrefix+"Cannot initialize Thread for Notes!");
						return null;
					}
					dominoThreadInited = true;
				}
				try {
					// If the identity, its user name or its password is missing, a full-access
					// session is opened instead of one for the identity.
					if (dui == null || dui.getUsername() == null || dui.getPassword() == null) {
						logger.info(logPrefix+"Creating Session with: full access");
						session = NotesFactory.createSessionWithFullAccess();
					} else {
						logger.info(logPrefix+"Creating Session with: "+dui);
						session = NotesFactory.createSession(getRemoteServerIPAddress(), dui.getUsername(), dui.getPassword());
					}

					// Set the default DominoTimeZone from the timezone Domino
					// thinks we are in, if it has not been set yet
					String tz = getCurrentTimeZone();
					if (DominoTimeZone.getCurrentTimeZone() == null){
						logger.info(logPrefix+"Domino timezone: "+tz);
						DominoTimeZone[] zones = DominoTimeZone.findByTimeZoneAndDSTLawString(tz);
						if (zones.length == 0){
							logger.severe(logPrefix+"Current Domino timezone has no corresponding DominoTimeZone!  Defaulting to Eastern Time (US & Canada)");
							zones = DominoTimeZone.findMatchingZones("(GMT-05:00) Eastern Time (US & Canada)");
							if (zones.length == 0){
								logger.severe(logPrefix+"No DominoTimeZone for Eastern Time!!");
							}
						}
						DominoTimeZone dtz = null;
						// If even the Eastern fallback has no match, the current zone is set to
						// null.
						if (zones.length > 0){
							dtz = zones[0];
						}
						logger.info(logPrefix+"Setting default DominoTimeZone to: "+dtz);
						DominoTimeZone.setCurrentTimeZone(dtz);
					}
				} catch (NotesException e){
					logger.log(Level.SEVERE, logPrefix+"Error creating Session", e);
				}
			}
			return session;
		}

		public DbDirectory getDbDirectory(){
			if (dbDirectory == null){
				if (getSession() == null){
					return null;
				}
				logger.info(logPrefix+"Getting DB directory");
				try {
					dbDirectory = getSession().getDbDirectory(null);
					dbDirectoryRecyclable = true;
				} catch (NotesException e){
					logger.log(Level.SEVERE, logPrefix+"Error on session.getDbDirectory", e);
				}
			}
			return dbDirectory;
		}

		public Database getNamesDatabase(){
			if (namesDatabase == null){
				if (getDbDirectory() == null){
					return null;
				}
				logger.info(logPrefix+"Opening names database");
				try {
					namesDatabase = getDbDirectory().openDatabase("names");
					namesDatabaseRecyclable = true;
				} catch (NotesException e){
					// Only the log level depends on the flag. In both cases null is returned and
					// the next call tries again.
					if ((commonActions & COMMON_ACTION_OPEN_NAMES_DB_IF_POSSIBLE) != COMMON_ACTION_OPEN_NAMES_DB_IF_POSSIBLE){
						logger.log(Level.SEVERE, logPrefix+"Error opening 'names' database", e);
					} else {
						logger.info(logPrefix+"Could not open 'names' database");
					}
				}
			}
			return namesDatabase;
		}

		public DominoAdminProcess getDominoAdminProcess(){
			if (dominoAdminProc == null){
				logger.info(logPrefix+"Creating admin process");
				// The admin process is bound to this outer session, not to the holder.
				dominoAdminProc = new DominoAdminProcess(DominoSession.this);
				dominoAdminProcRecyclable = true;
			}
			return dominoAdminProc;
		}
	}

	private DominoObjectHolder holder = new DominoObjectHolder();

	/**
	 * If this session was copied from another, then we need to be careful
	 * about NOT throwing away the DominoObjectHolder, NOT doing the
	 * initialization in init(), etc.
	 */
	private boolean copiedFromSourceSession;

	/**
	 * If this is not null, then sessions created with a user identity
	 * connect to this IP address.
	 */
	private static String remoteServerIPAddress = null;

	/** For {@link #server(String)}. */
	private String localHostnameForServerMethod;

	/** Result of createDbFromTemplate: the database already existed. */
	public static final int DB_EXISTED     = 0;
	/** Result of createDbFromTemplate: the database was created. */
	public static final int DB_CREATED     = 1;
	/** Result of createDbFromTemplate: the database could not be created. */
	public static final int DB_NOT_CREATED = 2;

	public static void setRemoteServerIPAddress(String IPAddress){
		// Set once for the whole process. Later calls are ignored with a warning. It only affects
		// sessions created after it is set.
		if (remoteServerIPAddress == null) {
			logger.info("Setting DominoSession.remoteServerIPAddress to: "+IPAddress);
			remoteServerIPAddress = IPAddress;
		} else {
			logger.warning("NOT setting DominoSession.remoteServerIPAddress to: "+IPAddress+" (it was already set to: "+remoteServerIPAddress+")");
		}
	}
	
	public static String getRemoteServerIPAddress(){
		return remoteServerIPAddress;
	}

	public static boolean isServerLocal() {
		return remoteServerIPAddress == null;
	}

	public static boolean isServerRemote() {
		return ! isServerLocal();
	}

	public DominoSession(DominoUserInfo dui, int commonActions){
		this.dui = dui;
		this.commonActions = commonActions;

		// Strips the package so log lines start with the simple class name, e.g. "DominoSession:
		// ". getClass() gives a subclass its own name.
		String className = getClass().getName();
		int index = className.lastIndexOf('.');
		if (index >= 0){
			className = className.substring(index+1);
		}
		logPrefix = className+": ";
	}

	public DominoSession(DominoUserInfo dui){
		this(dui, COMMON_ACTION_NONE);
	}

	public DominoSession(){
		this(new DominoUserInfo(), COMMON_ACTION_NONE);
	}

	/**
	 * Create a session for the same identity and same objects as another.
	 * <p>
	 * This is not very nice behaviour in general, but important to do when
	 * you have multiple homogeneous threads that work on the same Domino
	 * objects.  When two threads respectively create a session, they may very
	 * well take different steps, thus leaving themselves out of sync.
	 * 
	 * @param sourceSession
	 */
	public DominoSession(DominoSession sourceSession){
		// Set before copying so that init(), term() and switchIdentity() all see this session as a
		// borrower. It never recycles the shared objects or terminates the source's Notes thread.
		copiedFromSourceSession = true;
		this.dui = sourceSession.dui;
		this.commonActions = sourceSession.commonActions;
		holder.copyFrom(sourceSession.holder);
		String className = getClass().getName();
		int index = className.lastIndexOf('.');
		if (index >= 0){
			className = className.substring(index+1);
		}
		logPrefix = className+": ";
	}

	public boolean init(){
		// A copied session is already set up from its source, so it never waits for the server or
		// rebuilds objects.
		if (copiedFromSourceSession){
			return true;
		}
		// Blocks until the Domino ports respond unless COMMON_ACTION_DONT_WAIT_FOR_SERVER is set.
		if ((commonActions & COMMON_ACTION_DONT_WAIT_FOR_SERVER) == 0){
			// Wait for the Domino server to begin taking requests
			new DominoPortWaiter().waitForDominoReady(null);
		}
		if (! switchIdentity(dui)){
			return false;
		}
		return true;
	}

	public void term(){
		if (copiedFromSourceSession){
			return;
		}
		// Domino objects are recycled before the Notes thread is terminated.
		recycleEverything();
		if (dominoThreadInited){
			DominoThreadManager.stermThread(logPrefix, false /* do not warn */);
			dominoThreadInited = false;
		}
	}

	public void recycle(){
		term();
	}

	private void recycleEverything(){
		holder.recycleEverything();
	}

	public Session getSession(){
		return holder.getSession();
	}

	public DbDirectory getDbDirectory(){
		return holder.getDbDirectory();
	}

	public Database getNamesDatabase(){
		return holder.getNamesDatabase();
	}

	public DominoAdminProcess getDominoAdminProcess(){
		return holder.getDominoAdminProcess();
	}

	public DominoUserInfo getIdentity(){
		return dui;
	}

	/**
	 * Switch to using a different user identity.
	 * <p>
	 * Note, this can be called multiple times on the same instance.  This
	 * avoids the overhead of recreating a new instance from scratch.
	 * 
	 * @return Whether the switch was successful, and a new Session object was
	 * 		created.
	 */
	public boolean switchIdentity(DominoUserInfo dui){
		if (copiedFromSourceSession && dui != this.dui){
			// A different identity needs its own objects; the shared ones stay with the source.
			copiedFromSourceSession = false;
		}
		this.dui = dui;
		if (! copiedFromSourceSession){
			recycleEverything();
		}

		// With no Session, the optional objects below are not attempted.
		if (getSession() == null){
			return false;
		}
		if ((commonActions & COMMON_ACTION_GET_DBDIR) != 0 && getDbDirectory() == null){
			logger.log(Level.SEVERE, logPrefix+"Error, getDbDirectory => null");
			return false;
		}
		if ((commonActions & COMMON_ACTION_OPEN_NAMES_DB) == COMMON_ACTION_OPEN_NAMES_DB
			|| (commonActions & COMMON_ACTION_OPEN_NAMES_DB_IF_POSSIBLE) == COMMON_ACTION_OPEN_NAMES_DB_IF_POSSIBLE){
			if (getNamesDatabase() == null && (commonActions & COMMON_ACTION_OPEN_NAMES_DB_IF_POSSIBLE) != COMMON_ACTION_OPEN_NAMES_DB_IF_POSSIBLE){
				logger.severe(logPrefix+"Error, could not open 'names' database, and it is required");
				return false;
			}
		}
		// May as well initialize it now, rather than die miserably later if
		// we cant.
		if ((commonActions & COMMON_ACTION_CREATE_ADMINP) != 0){
			// Created eagerly so a failure shows up at init time instead of at first use.
			getDominoAdminProcess();
		}

		return true;
	}

	/**
	 * Execute a server console command.
	 * <p>
	 * The command will be executed up to 3 times, as long as the server
	 * answers with "Command or option is not recognized".
	 * 
	 * @param hostname
	 * @param cmd
	 * @return The console output of the command, or null if it failed with
	 * an exception or was never recognized.
	 */
	public String server(String hostname, String cmd) {
		if (localHostnameForServerMethod == null) {
			DominoServerInfo dsi = DominoUtils.getServerInfoFromDominoEnv();
			localHostnameForServerMethod = dsi.getServerName();
		}
		if (hostname == null) {
			hostname = localHostnameForServerMethod;
		}

		String result = null;

		// Retry while the command is reported as not recognized
		for (int i = 0; i < 3 && result == null; i++) {

			try {
				if (hostname.equals(localHostnameForServerMethod)) {
					logger.info(logPrefix + "console command: " + cmd);
				} else {
					logger.info(logPrefix + "console command (" + hostname + "): " + cmd);
				}

				if (! hostname.equals(localHostnameForServerMethod)) {
					// "server -c" reaches only the local server; another server's console is
					// reached through the session.
					result = getSession().sendConsoleCommand(hostname, cmd);
				} else {
					ExternalProcess proc = new ExternalProcess(new String[] {"server", "-c", cmd});
					proc.setOutputCapture(true, true);
					proc.run();
					int exitStatus = proc.getExitStatus();
					StringBuffer diskOutput = proc.getCapturedStdout();

					result = diskOutput.toString();

					logger.info(logPrefix+"console command (" + hostname + "): " + "EXIT STATUS " + cmd + " -> " + exitStatus);
				}

				// Output containing this notice is not logged, but it is still returned as a
				// normal result.
				if (result.indexOf("Use 'Live' console option") < 0){
					// filter out that one that usually happens at the
					// start unnecessarily
					if (! hostname.equals(localHostnameForServerMethod)) {
						logger.info(logPrefix + "console command (" + hostname + "): " + cmd + " -> " + result);
					} else {
						logger.info(logPrefix + "console command: " + cmd + " -> " + result);
					}
				}

				// Clearing result is what makes the loop run again.
				if (result.indexOf("Command or option is not recognized") >= 0 ){
					logger.info(logPrefix+"Retrying console command");
					result = null;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, logPrefix + "exec server command (" + hostname + "): " + cmd, e);
				// result is null here unless the exception came after the output was captured in
				// this round.
				return result;
			}
		}

		return result;
	}

	/**
	 * @return The console output of the command on the local server, or
	 * null if it failed.
	 * @see #server(String, String)
	 */
	public String server(String cmd) {
		return server(null, cmd);
	}

	/**
	 * Create or replace an item, setting the attributes afterwards
	 * @param doc
	 * @param name
	 * @param value
	 * @param attributes A + or - followed by zero or more of:
	 * <ul>
	 * <li>aA: Allow users with at least author access to edit field
	 * <li>dD: Specify whether to save field on disk
	 * <li>eE: Encrypt saved field
	 * <li>nN: Field used by Domino for names
	 * <li>pP: Protect signed field
	 * <li>rR: Allow users with at least reader access to read field
	 * <li>sS: Sign saved field
	 * <li>uU: Include field in summary buffer
	 * </ul>
	 * @return The item
	 * @throws NotesException
	 */
	public static Item replaceItemValue(Document doc, String name, Object value, String attributes) throws NotesException {
		Item item = doc.replaceItemValue(name, value);
		setItemAttributes(item, attributes);
		return item;
	}

	public static Item setItemAttributes(Item item, String attributes) throws NotesException {
		// With a null item or null attributes nothing changes, and the item is returned as given.
		if (item != null) {
			if (attributes != null) {
				// Letters before any sign switch flags on, so "AN" means the same as "+AN". A sign
				// applies to every letter after it until the next sign. For example, "+AN-S" sets
				// authors and names and clears signed. Unknown characters, including spaces, are
				// ignored. A later letter for the same flag overrides an earlier one.
				boolean setting = true;
				for (int i = 0; i < attributes.length(); i++) {
					switch (attributes.charAt(i)) {
						case '+':
							setting = true;
							break;
						case '-':
							setting = false;
							break;
						// Allow users with at least author access to edit field
						case 'a':
						case 'A':
							item.setAuthors(setting);
							break;
						// Specify whether to save field on disk
						case 'd':
						case 'D':
							item.setSaveToDisk(setting);
							break;
						// Encrypt saved field
						case 'e':
						case 'E':
							item.setEncrypted(setting);
							break;
						// Field used by Domino for names during mail delivery and view building.
						// You must set this property for any item containing a name or list of names.
						case 'n':
						case 'N':
							item.setNames(setting);
							break;
						// Protect signed field
						case 'p':
						case 'P':
							item.setProtected(setting);
							break;
						// Allow users with at least reader access to read field
						case 'r':
						case 'R':
							item.setReaders(setting);
							break;
						// Sign saved field
						case 's':
						case 'S':
							item.setSigned(setting);
							break;
						// Include value of the field in the summary buffer
						case 'u':
						case 'U':
							item.setSummary(setting);
							break;
						default:
							break;
					}
				}
			} // if
		} // if
		return item;
	}

	public static Vector setItemAttributes(Vector items, String attributes) throws NotesException {
		Item item;
		int i;
		// Every element must be an Item, or the cast throws. A null element is passed through and
		// left alone. The same vector is returned.
		for (i = 0; i < items.size(); i++) {
			item = (Item) items.elementAt(i);
			setItemAttributes(item, attributes);
		} // for
		return items;
	}

	public static String getItemAttributes(Item item) throws NotesException {
		// Flags appear as upper-case letters in the fixed order A E N P R D S U, then a space and
		// the type name. A names item in the summary buffer of type TEXT gives "NU TEXT", and an
		// item with no flags gives " TEXT". Only the part before the space is in setItemAttributes
		// form: letters in the type name, such as the E in TEXT, would also be read as flags.
		StringBuilder sb = new StringBuilder(100);
		if (item.isAuthors()) {
			sb.append('A');
		}
		if (item.isEncrypted()) {
			sb.append('E');
		}
		if (item.isNames()) {
			sb.append('N');
		}
		if (item.isProtected()) {
			sb.append('P');
		}
		if (item.isReaders()) {
			sb.append('R');
		}
		if (item.isSaveToDisk()) {
			sb.append('D');
		}
		if (item.isSigned()) {
			sb.append('S');
		}
		if (item.isSummary()) {
			sb.append('U');
		}
		sb.append(' ');
		sb.append(getItemTypeName(item));
		return sb.toString();
	}

	/**
	 * The class names (without package) of the first max values, e.g. "[String, Double, ...]" for
	 * three or more values and max 2. A null value shows as "null".
	 */
	public static String typesOf(Vector values, int max) {
		if (values == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.size() && i < max; i++) {
			Object value = values.elementAt(i);
			sb.append(i > 0 ? ", " : "").append(value == null ? "null" : value.getClass().getSimpleName());
		}
		return sb.append(values.size() > max ? ", ...]" : "]").toString();
	}

	public static String getItemTypeName(Item item) throws NotesException {
		int type = item.getType();
		switch (type) {
			case 16:
				return "ACTIONCD";
			case 17:
				return "ASSISTANTINFO";
			case 1084:
				return "ATTACHMENT";
			case 1076:
				return "AUTHORS";
			case 2:
				return "COLLATION";
			case 1024:
				return "DATETIMES";
			case 1090:
				return "EMBEDDEDOBJECT";
			case 256:
				return "ERRORITEM";
			case 1536:
				return "FORMULA";
			case 21:
				return "HTML";
			case 6:
				return "ICON";
			case 20:
				return "LSOBJECT";
			case 25:
				return "MIME_PART";
			case 1074:
				return "NAMES";
			case 7:
				return "NOTELINKS";
			case 4:
				return "NOTEREFS";
			case 768:
				return "NUMBERS";
			case 1085:
				return "OTHEROBJECT";
			case 15:
				return "QUERYCD";
			case 1075:
				return "READERS";
			case 1282:
				return "RFC822TEXT";
			case 1:
				return "RICHTEXT";
			case 8:
				return "SIGNATURE";
			case 1280:
				return "TEXT";
			case 512:
				return "UNAVAILABLE";
			case 0:
				return "UNKNOWN";
			case 14:
				return "USERDATA";
			case 1792:
				return "USERID";
			case 18:
				return "VIEWMAPDATA";
			case 19:
				return "VIEWMAPLAYOUT";
		} // switch
		// Any type code not listed comes back as its decimal form, e.g. 9999 gives "9999".
		return Integer.toString(type);
	}

	/**
	 * Grants access to a particular database
	 * @param databaseName
	 * @param nameToGrant A user canonical name, or a group name
	 * @param levelToGrant A numeric ACL level
	 * @return Success
	 */
	public boolean grantAccessToDatabase(String databaseName, String nameToGrant, int levelToGrant){
		// Defaults to user type 1 and no filter.
		return grantAccessToDatabase(databaseName, nameToGrant, 1, levelToGrant, null);
	}

	/**
	 * Grants access to a particular database
	 * @param databaseName
	 * @param nameToGrant A user canonical name, or a group name
	 * @param userType The ACL entry user type
	 * @param levelToGrant A numeric ACL level
	 * @param filter An ObjectFilter that can be used to customize the access
	 * 		settings further
	 * @return Success
	 */
	public boolean grantAccessToDatabase(String databaseName, String nameToGrant, int userType, int levelToGrant, ObjectFilter filter){
		if (getDbDirectory() == null){
			return false;
		}
		Database db = null;
		ACL acl = null;
		ACLEntry aclEntry = null;

		try {
			db = getDbDirectory().openDatabase(databaseName);

			// An existing entry for the name is reused. A new entry is created only when none
			// exists.
			aclEntry =(acl = db.getACL()).getEntry(nameToGrant);
			if (aclEntry == null){
				aclEntry = acl.createACLEntry(nameToGrant, levelToGrant);
			}

			aclEntry.setUserType(userType);

			// Also needed for an entry that already existed, because createACLEntry's level only
			// applies to new entries.
			aclEntry.setLevel(levelToGrant);
			// The filter runs after the type and level are set, so it can override them before the
			// ACL is saved.
			if (filter != null) {
				filter.filter(aclEntry);
			}

			acl.save();
			return true;

		} catch (NotesException e) {
			logger.log(Level.SEVERE, logPrefix+"grantAccessToDatabase("+databaseName+", "+nameToGrant+", "+DominoUtils.getACLAccessLevelString(levelToGrant)+")", e);
			return false;
		} finally {
			// Released in the reverse order of acquisition: entry, then ACL, then database.
			DominoUtils.safeRecycle(aclEntry);
			DominoUtils.safeRecycle(acl);
			DominoUtils.safeRecycle(db);
		}
	}

	/**
	 * The last time scheduled tasks were kicked, so that it happens no more
	 * often than every 30 seconds.
	 */
	private long lastScheduleTaskNudge;
	public void nudgeScheduleTask(){
		// Only do it every 30 seconds
		long timeSinceLastNudge = System.currentTimeMillis() - lastScheduleTaskNudge;
		// Throttled per instance. The first call always runs, because the stored time starts at 0.
		if (timeSinceLastNudge < 30 * 1000){
			return;
		}
		// Recorded before the command runs, so a failed nudge also blocks retries for 30 seconds.
		lastScheduleTaskNudge = System.currentTimeMillis();
		try {
			server("tell sched validate");
		} catch (Exception e) {
			logger.log(Level.SEVERE, logPrefix+"nudgeScheduleTask", e);
		}
	}

	/** The last time the resource task was kicked. */
	private long lastResourceTaskNudge;
	public void nudgeResourceTask(){
		// Only do it every 30 seconds
		long timeSinceLastNudge = System.currentTimeMillis() - lastResourceTaskNudge;
		if (timeSinceLastNudge < 30 * 1000){
			return;
		}
		// As with the schedule task, a failed nudge still counts toward the 30-second wait.
		lastResourceTaskNudge = System.currentTimeMillis();
		try {
			server("tell rnrmgr validate");
		} catch (Exception e) {
			logger.log(Level.SEVERE, logPrefix+"nudgeResourceTask", e);
		}
	}

	public String getCurrentTimeZone(){
		return getCurrentTimeZone_Internal();
	}

	private String getCurrentTimeZone_Internal(){
		try {
			// Never returns null: an empty result or any exception, including a missing session,
			// falls through to the fixed Eastern value below.
			Vector v = getSession().evaluate("@GetCurrentTimeZone");
			if (v.size() > 0){
				return v.elementAt(0).toString();
			} else {
				logger.severe(logPrefix+"getCurrentTimeZone: No value available!");
			}
		} catch (Exception e){
			logger.log(Level.SEVERE, logPrefix+"getCurrentTimeZone: @GetCurrentTimeZone error!", e);
		}
		logger.severe(logPrefix+"getCurrentTimeZone: Returning Eastern timezone as default!");
		return "Z=5$DO=1$DL=3 2 1 11 1 1$ZX=25$ZN=Eastern";
	}

	public Vector toVector(Object o1){
		Vector v = new Vector();
		v.add(o1);
		return v;
	}
	public Vector toVector(Object o1, Object o2){
		Vector v = toVector(o1);
		v.add(o2);
		return v;
	}
	public Vector toVector(Object o1, Object o2, Object o3){
		Vector v = toVector(o1, o2);
		v.add(o3);
		return v;
	}
	public Vector toVector(Object o1, Object o2, Object o3, Object o4){
		Vector v = toVector(o1, o2, o3);
		v.add(o4);
		return v;
	}
	public Vector toVector(Object[] oa){
		Vector v = new Vector();
		// A null array throws NullPointerException.
		for (int i=0; i < oa.length ; i++){
			v.add(oa[i]);
		}
		return v;
	}

	/**
	 * These return null on a NotesException instead of throwing.
	 */
	public DateTime createDateTime(String date){
		try {
			return getSession().createDateTime(date);
		} catch (NotesException e){
			return null;
		}
	}

	public DateTime createDateTime(Date date){
		try {
			return getSession().createDateTime(date);
		} catch (NotesException e){
			return null;
		}
	}
	public DateTime createDateTime(Calendar date){
		try {
			return getSession().createDateTime(date);
		} catch (NotesException e){
			return null;
		}
	}
	
	public String dateTimeToString(DateTime dateTime){
		try {
			return dateTime.toJavaDate()+"";
		} catch (NotesException e){
			// "????" stands for a date that could not be converted.
			return "????";
		}
	}

	/**
	 * Create a database
	 * @param templateFile The template
	 * @param dbFile The destination
	 * @param description A description of what's going on, for the logs
	 * @param signSource Whether or not to sign the database first
	 * @return One of the DB_* values.
	 */
	public int createDbFromTemplate(String templateFile, String dbFile, String description, boolean signSource){
		return createDbFromTemplate(templateFile, dbFile, description, signSource, true);
	}
	/**
	 * Create a database
	 * @param templateFile The template
	 * @param dbFile The destination
	 * @param description A description of what's going on, for the logs
	 * @param signSource Whether or not to sign the database first
	 * @param inherit Whether the new database inherits design changes from
	 * 		the template (only honoured for .nsf files)
	 * @return One of the DB_* values.
	 */

	public int createDbFromTemplate(String templateFile, String dbFile, String description, boolean signSource, boolean inherit){
		File dbName = new File(dbFile).isAbsolute() ? new File(dbFile) : new File("/local/notesdata/" + dbFile);
		// An existing file counts as success without opening the template. The check uses an absolute
		// dbFile as it is, and otherwise the data directory path joined with dbFile.
		if (dbName.exists()){
			logger.info(logPrefix+description+" database ("+dbFile+") already exists, no need to create it.");
			return DB_EXISTED;
		}

		if (templateFile == null) {
			logger.severe("templateFile is null! (cannot create " + dbFile + ")");
			return DB_NOT_CREATED;
		}

		Database templ = null;
		Database db = null;
		try {
			logger.info(logPrefix+"Creating new "+description+" database ("+dbFile+").");

			if (signSource) {
				// Signing happens before the template is opened, so the copy is made from the
				// signed template.
				new DominoNative().signDatabase(logger, templateFile);
			}

			// Inheritance is dropped for any name not ending in .nsf, compared case-insensitively.
			// "x.ntf" loses it; "X.NSF" keeps it.
			if (! dbFile.toLowerCase().endsWith(".nsf")){
				inherit = false;
			}
			templ = getDbDirectory().openDatabase(templateFile);
			db = templ.createFromTemplate(null, dbFile, inherit);

		} catch (NotesException e){
			logger.log(Level.SEVERE, logPrefix+"Error while creating new "+description+" database ("+dbFile+").", e);
			return DB_NOT_CREATED;
		} finally {
			DominoUtils.safeRecycle(templ);
			// The new database is recycled right away; the caller only gets the DB_* result.
			DominoUtils.safeRecycle(db);
		}

		return DB_CREATED;
	}

	public Document createDocumentFromDXL(Database database, String itemsOnlyDXL){
		return DominoUtils.createDocumentFromDXL(getSession(), database, itemsOnlyDXL);
	}

	public boolean insertItemsFromDXL(Database database, Document document, String itemsOnlyDXL){
		return DominoUtils.insertItemsFromDXL(getSession(), database, document, itemsOnlyDXL);
	}

	public boolean insertItemsFromDXL(Database database, Document document, File itemsOnlyDXLFile){
		return DominoUtils.insertItemsFromDXL(getSession(), database, document, itemsOnlyDXLFile);
	}

	/**
	 * Get the server info for a specific server.
	 * This involves opening the names.nsf, finding the server doc and
	 * extracting whatever we can find.
	 * <br>Note, the hostname and mail domain are null in the DominoServerInfo
	 * object if the SMTP full host domain doesn't exist.
	 * @return The server info, or null if the server doc can't be found.
	 */
	public DominoServerInfo getServerInfo(DominoName serverName){
		DominoServerInfo  dsi = new DominoServerInfo();
		Document serverDoc = null;
		try {
			// A null serverName means the local server, resolved in lookupServerDoc.
			serverDoc = getServerDoc(serverName);
			if (serverDoc == null){
				logger.log(Level.SEVERE, logPrefix+"Unable to find server doc for server '"+serverName+"'!");
				return null;
			}
			DominoName dname = new DominoName(serverDoc.getItemValueString("ServerName"));
			String hostname = null;
			String dominoMailDomainName = null;
			String SMTPFullHostDomain = serverDoc.getItemValueString("SMTPFullHostDomain");
			// Split at the first dot: "a.b.c" gives hostname "a" and mail domain "b.c". With no
			// dot, or an empty value, both stay null.
			if (SMTPFullHostDomain != null && SMTPFullHostDomain.length() > 0){
				int index = SMTPFullHostDomain.indexOf('.');
				if (index >= 0){
					hostname = SMTPFullHostDomain.substring(0, index);
					dominoMailDomainName = SMTPFullHostDomain.substring(index+1);
				}
			}

			dsi = new DominoServerInfo(
					hostname,
					dname,
					serverDoc.getItemValueString("Domain"),
					dominoMailDomainName
				);

		} catch (Exception e){
			logger.log(Level.SEVERE, logPrefix+"Error getting server info", e);
			return null;
		} finally {
			DominoUtils.safeRecycle(serverDoc);
		}
		return dsi;
	}

	public DominoServerInfo getServerInfo(){
		return getServerInfo(null);
	}

	/**
	 * Get the server document for a specific server.
	 * This involves opening the names.nsf, finding the server doc and
	 * returning it, if it can be found.
	 * @return The server doc, or null if anything can't be found.
	 */
	public Document getServerDoc(DominoName serverName){
		return lookupServerDoc("($Servers)", "Server doc", serverName);
	}

	/**
	 * Get the server config document for a specific server.
	 * @return The server doc, or null if anything can't be found.
	 */
	public Document getServerConfigDoc(DominoName serverName){
		return lookupServerDoc("($ServerConfig)", "Server Config doc", serverName);
	}

	private Document lookupServerDoc(String viewName, String whatDoc, DominoName serverName){
		View      view       = null;
		Document  doc        = null;

		if (serverName == null){
			serverName = DominoUtils.getServerNameFromDominoEnv();
		}
		if (serverName == null){
			logger.severe(logPrefix+"Cannot get "+whatDoc+", serverName is null!");
			return null;
		}
		if (getNamesDatabase() == null){
			logger.severe(logPrefix+"Cannot get "+whatDoc+" for server '"+serverName+"', namesDatabase is null!");
			return null;
		}
		try {
			view = getNamesDatabase().getView(viewName);
			doc = view.getFirstDocument();

			int numDocsSeen = 0;
			while (doc != null){
				numDocsSeen++;

				DominoName thisName = new DominoName(DominoUtils.getItemValueString(doc, "ServerName"));
				if (serverName.equals(thisName)) {
					break;
				}

				// The next document has to be fetched before the current one is recycled, because
				// getNextDocument navigates from it.
				Document temp = doc;
				doc = view.getNextDocument(doc);
				DominoUtils.safeRecycle(temp);
			}

			if (doc == null){
				// Zero or several documents without a match give null. Only exactly one gives the
				// fallback above.
				if (numDocsSeen == 0){
					logger.severe(logPrefix+"Unable to find "+whatDoc+" for server "+serverName+"! (Zero docs in view "+viewName+")");
				} else if (numDocsSeen == 1){
					// Fallback when the view holds exactly one document and its name did not
					// match: that one document is returned anyway. The view is reopened because
					// the only document seen was already recycled during the scan.
					DominoUtils.safeRecycle(view);
					view = getNamesDatabase().getView(viewName);
					Document temp = view.getFirstDocument();
					// TODO probably check if the server names match
					String thisName = DominoUtils.getItemValueString(temp, "ServerName");
					logger.warning(logPrefix+"Unable to find "+whatDoc+" for server "+serverName+"! (Returning the one doc for "+thisName+" from view "+viewName+")");
					return temp;
				} else {
					logger.severe(logPrefix+"Unable to find "+whatDoc+" for server "+serverName+"! (Cannot choose between "+numDocsSeen+" docs in view "+viewName+")");
				}
				return null;
			}

			// The found doc is handed to the caller, so it must not be recycled
			Document found = doc;
			doc = null;
			return found;

		} catch (NotesException e){
			logger.log(Level.SEVERE, logPrefix+"Error locating "+whatDoc+" for server "+serverName, e);
			return null;
		} finally {
			DominoUtils.safeRecycle(view);
			DominoUtils.safeRecycle(doc);
		}
	}

	public String getNotesVersion(){
		try {
			// "" on any failure, so the parsers below see an empty release rather than null.
			return getSession().getNotesVersion();
		} catch (Exception e){
			logger.warning(logPrefix+"Unable to get Notes version!");
			return "";
		}
	}

	/**
	 * @return The Notes release; the part of the Notes version before '|'
	 */
	public String getNotesRelease(){
		String version = getNotesVersion();
		// The version is expected as release|date. Without a '|', both getNotesRelease and
		// getNotesReleaseDate return "".
		int index = version.indexOf('|');
		if (index < 0){
			return "";
		}
		return version.substring(0, index);
	}

	/**
	 * @return The date of the Notes release
	 */
	public String getNotesReleaseDate(){
		String version = getNotesVersion();
		int index = version.indexOf('|');
		if (index < 0){
			return "";
		}
		return version.substring(index+1);
	}

	public String getNotesMajorRelease(){
		String release = getNotesRelease();
		if (release.startsWith("Build")) {
			try {
				char firstDigit = release.charAt(7);
				if (firstDigit != '1') {
					return firstDigit + "";
				}
				// Build-style releases read the major from index 7, two digits when it starts
				// with '1'. A shorter string gives "?".
				return release.substring(7, 9);
			} catch (Exception e) {
				return "?";
			}
		}
		int index = release.indexOf('.');
		if (index < 0){
			return "";
		}
		// The major release is taken from the first digit up to the first dot. "Release 10.1.11"
		// gives "10". With no dot, or no digit before it, the result is "".
		for (int i=0; i < index; i++){
			if (Character.isDigit(release.charAt(i))){
				return release.substring(i, index);
			}
		}
		return "";
	}

	public String getNotesMinorRelease(){
		String release = getNotesRelease();
		if (release.startsWith("Build")) {
			String major = getNotesMajorRelease();
			int index = release.indexOf(major);
			if (index < 0) {
				return "?";
			}
			index += major.length();
			// For Build-style releases the minor part runs from after the major digit to the first
			// '_', or to the end.
			int endIndex = release.indexOf('_');
			if (endIndex < 0) {
				endIndex = release.length();
			}
			return release.substring(index, endIndex);
		}
		int index = release.indexOf('.');
		if (index < 0){
			return "";
		}
		// The minor release runs from after the first dot to the first character that is neither a
		// digit nor a dot. "10.1.11" gives "1.11", and "xFP3" would stop before the F.
		for (int i=index+1; i < release.length(); i++){
			char c = release.charAt(i);
			if (c != '.' && ! Character.isDigit(c)){
				return release.substring(index+1, i);
			}
			if (i == release.length() - 1){
				// e.g. 10.1.11
				return release.substring(index+1);
			}
		}
		return "";
	}

	public String getNotesFixpack(){
		String release = getNotesRelease();
		int index = release.indexOf("FP");
		if (index < 0){
			return "";
		}
		// Everything from the first "FP" to the end, e.g. "FP3".
		return release.substring(index);
	}


	public String getNotesVersionNormalized(){
		String major = getNotesMajorRelease();
		String minor = getNotesMinorRelease();
		// Dots are removed and the result is padded to at least two characters. "1.11" becomes
		// "111", giving "10111" for release 10.1.11, and a minor of "0" becomes "00".
		minor = minor.replaceAll("\\.", "");
		while (minor.length() < 2){
			minor = minor + "0";
		}
		return major + minor;
	}

	/**
	 * This gets all display names from the busytime database.
	 * 
	 * @return The set of all DisplayNames.  Empty if the busy times database
	 * is not available.
	 */
	public Vector getAllBusyTimeNames(){
		Vector results = new Vector();

		Database db = null;
		DocumentCollection dc = null;
		Document doc = null;

		try {
			if (getDbDirectory() != null){
				db = getDbDirectory().openDatabase("busytime.nsf");
				dc = db.getModifiedDocuments();
				doc = dc.getFirstDocument();
				// On a NotesException the names collected so far are returned. With no database
				// directory the result is empty.
				while (doc != null){
					if (doc.hasItem("DisplayName")){
						results.add(doc.getItemValueString("DisplayName"));
					}

					Document temp = doc;
					doc = dc.getNextDocument();
					DominoUtils.safeRecycle(temp);
				}
			}
		} catch (NotesException e){
			logger.log(Level.SEVERE, logPrefix+"getAllBusyTimeNonUserNames", e);
			return results;
		} finally {
			DominoUtils.safeRecycle(doc);
			DominoUtils.safeRecycle(dc);
			DominoUtils.safeRecycle(db);
		}
		return results;
	}

	/**
	 * A convenience method to create documents in names.nsf
	 * @return The new document, or null if it could not be created
	 * @throws NotesException
	 */
	public Document createNamesDocument() throws NotesException{
		// Returns null rather than throwing when names.nsf is not open.
		if (getNamesDatabase() == null){
			logger.severe("Cannot create names document, namesDatabase == null");
			return null;
		}
		return getNamesDatabase().createDocument();
	}

	/**
	 * Determines whether or not this Domino server is the first server added
	 * to the Domino domain.
	 * @return Whether or not this is the first Domino server added to the
	 * domain
	 */
	public boolean isThisTheFirstServerInTheDomain(){
		// false also covers names.nsf not being open.
		if (getNamesDatabase() == null){
			logger.severe("namesDatabase == null");
			return false;
		}
		return DominoUtils.isThisTheAdminServerFor(getNamesDatabase());
	}
	
	
	public boolean verifyPassword(String password, String hashedPassword, String logInfo){
		// Null or empty input returns false without calling Domino. Failures are logged with
		// logInfo, never with the password.
		if (password == null || password.length() == 0){
			return false;
		}
		if (hashedPassword == null || hashedPassword.length() == 0){
			return false;
		}
		boolean passwordLooksRight = false;
		try {
			passwordLooksRight = getSession().verifyPassword(password, hashedPassword);
		} catch (NotesException e){
			logger.severe("Exception occurred while verifying password ["+logInfo+"]: "+e);
		}
		return passwordLooksRight;		
	}

	/**
	 * Deletes a database
	 * @param database The database file name, relative to the data
	 * 		directory, or a path
	 */
	public void deleteDatabase(String database){
		if (database == null) return;

		// A name relative to the data directory is tried first, then the string as a path. If
		// neither exists, nothing happens and no cache flush is sent.
		File src = new File("/local/notesdata", database);
		if (! src.exists()){
			src = new File(database);
			if (! src.exists()){
				return;
			}
		}

		FX.pushColor();
		if (src.delete()) {
			logger.info(logPrefix + "Deleted database " + src + ".");
		} else {
			logger.warning(logPrefix+"Failed to deleted database "+src+" or move it to the trash directory!");
		}
		// Flush databases from the server's database cache
		server("dbcache flush");

		FX.popColor();
	}

}
