package com.zentatec.domino;

import com.zentatec.logging.SingleLineFormatter;
import com.zentatec.uniconf.UniConfPasswordDecoder;
import com.zentatec.utils.Convert;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.PasswordCache;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static-only manager of cached passwords and saved ID files for users, the certifier and the
 * server. Public methods that read or change the cache are synchronized on the class, so they run
 * one at a time.
 */
public class PasswordAndIDManager {
    private static Logger logger = Logger.getLogger("com.zentatec.domino.PasswordAndIDManager");
    private static Logger changelog = Logger.getLogger("com.zentatec.domino.PasswordAndIDManager.changelog");
    private static FileHandler changelogFileHandler;
    private static String canonicalServerName;

    /**
     * Both directories are fixed at class load from the backup team name. Later changes to that
     * name do not move them.
     */
    private static final File userIDFilesDir = new File("/home/" + DominoTeamNames.getBackupTeam() + "/notesid");
    private static final File serverIDFilesDir = new File("/home/" + DominoTeamNames.getBackupTeam() + "/notesid/server");
    
    /**
     * The changelog lives beside the user ID files and is appended to on every use.
     */
    private static final File changelogFile = new File(userIDFilesDir, ".changelog");
    private static PasswordCache pwCache = null;
    /**
     * This key is both the cache entry for the certifier and the base name of the saved certifier
     * file, "!~Certifier~!.id". validateCache and repairCache treat any cache entry under this key
     * as the certifier.
     */
    private static final String certifierPasswordKey = "!~Certifier~!";
    
    private static final File certifierIDMainFile;
    private static final File certifierIDSavedFile;
    
    static {
        //  ensure cache and id files directory exists...
        userIDFilesDir.mkdirs();
        serverIDFilesDir.mkdirs();
        // The cache is created after the directories so its file has somewhere to live.
        pwCache = new PasswordCache(new File(userIDFilesDir, ".pwcache"));
        certifierIDMainFile = new File("/local/notesdata", "cert.id");
        certifierIDSavedFile = new File(userIDFilesDir, certifierPasswordKey + ".id");
    }
    
    /**
     * No instances; everything is reached through the static methods.
     */
    private PasswordAndIDManager() {
    }

    /**
     * Setting a name here stops the lazy lookup in getServerCanonicalName.
     */
    public static synchronized void setServerCanonicalName(String canonicalServerName) {
        PasswordAndIDManager.canonicalServerName = canonicalServerName;
    }

    public static synchronized String getServerCanonicalName() {
        // The name is looked up once and reused. If the lookup yields null, the next call tries
        // again.
        if (canonicalServerName == null) {
            DominoServerInfo dsi = DominoUtils.getServerInfoFromDominoEnv();
            canonicalServerName = dsi.getCanonicalServerName();
        }
        return canonicalServerName;
    }
    
    /**
     * Saves the given password for the given user.
     * If the password is not null and does not work with the user's existing ID file, but the
     * cached old password does, the password is written into the user's existing ID file.
     * The password is only cached once it is known to open the user's ID file.
     * @param username the username of the user
     * @param password the desired password, or null to make no change to password arrangements
     * @return true if the password was changed in the user's existing ID file, false if not (either
     *          no change was required or the change otherwise failed).
     */
    public static synchronized boolean saveUserPassword(String username, String password) {
        return saveUserPassword(username, password, false);
    }
    /**
     * When passwordGuaranteedToMatchIDFile is true, both probes of the ID file are skipped.
     * cachePassword still tests the password against the file, so a wrong guarantee only logs and
     * leaves the cache unchanged.
     */
    public static synchronized boolean saveUserPassword(String username, String password, boolean passwordGuaranteedToMatchIDFile) {
        startUsingChangelog();
        String label = "PasswordAndIDManager: " + "saveUserPassword(" + username + "): ";
        String oldPassword = pwCache.getPassword(username);
        // A null username yields a null file rather than a path ending in "null.id".
        File userIdFile = username == null ? null : getUserIDFile(username);
        boolean changeIDFile = false;
        boolean passwordChangedInIDFile = false;
        changelog.info(label + "Begin...");
        changelog.info(label + "ID file: " + userIdFile);
        // Passwords reach the changelog only through obfu.
        changelog.info(label + "Old password: " + obfu(oldPassword));
        changelog.info(label + "New Password: " + obfu(password));
        // The first matching branch wins. Only the empty-password case and the final branch go on
        // to change the ID file.
        if (username == null) {
            logger.info(label + "WARNING: Username is null! ID file unchanged.");
        }else if (password == null) {
            logger.info(label + "WARNING: Password is null! ID file unchanged.");
        }else if (!userIdFile.exists()) {
            logger.info(label + "WARNING: User ID file does not exist (missing from save area)! ID file unchanged.");
        }else if (passwordGuaranteedToMatchIDFile) {
            logger.info(label + "User ID file is guaranteed to use the given password - no changes required.");
            cachePassword(label, userIdFile, username, password);
        }else if (testIDFilePassword(userIdFile, password)) {
            //  Even though the user's id file works with the given password, first we need to
            //  check and make sure that it's *really* the given password, or that it's not
            //  a case where the user needs an ID with an empty password.
            //  Attempt to test with a "bad" password - if it also works, then the user has
            //  an empty ID file password.  But unfortunately, if it fails 'correctly' with
            //  the bad password, then we don't know whether it's really the given password
            //  or it's just failing 'correctly'... so we just have to assume it's the given
            //  password since we want to.
            if (testIDFilePassword(userIdFile, password + "x")) {
                //  The user's current ID file password is empty, but shouldn't be.  Let's
                //  pretend that the old password was null so we give him a password.
                logger.info(label + "User ID file has NO password.  Changing to new one.");
                // A null old password makes the code below skip refreshIdFile and pass null as the
                // old password to changePassword.
                oldPassword = null;
                changeIDFile = true;
            }else {
                //  Now we know that the user's ID file is correctly using the given password,
                //  make sure the password cached is the same as the ID file's password.
                logger.info(label + "User ID file uses the given password - no changes required.");
                cachePassword(label, userIdFile, username, password);
            }
        }else if (oldPassword == null) {
            logger.info(label + "WARNING: Old password of user ID file is unknown!  ID file unchanged.");
        }else if (!testIDFilePassword(userIdFile, oldPassword)) {
            logger.info(label + "WARNING: Old password fails to open user ID file!  ID file unchanged.");
        }else {
            changeIDFile = true;
        }
        if (changeIDFile) {
            // A refresh needs the current password, so it runs only when the old password is
            // known.
            if (oldPassword != null) {
                logger.info(label + "Refreshing user's ID file...");
                new DominoNative().refreshIdFile(logger, userIdFile.getAbsolutePath(), oldPassword, getServerCanonicalName());
                logger.info(label + "Refreshed user's ID file.");
            }
            logger.info(label + "Changing password in user's ID file...");
            DominoNative dn = new DominoNative();
            // A status of 0 means success; any other status is reported as a failure below.
            int status = dn.changePassword(logger, userIdFile.getAbsolutePath(), oldPassword, password);
            // On this status, the code changes to temporary passwords and back until the final
            // change succeeds. Example: with password "pw" and suffix 1000, it tries "pw1000" and
            // then "pw". If changing back fails, the next round uses "pw1001". The loop ends after
            // the first successful change back, after 55 successful temporary changes, or when a
            // temporary change fails. If it gives up, status holds the last nonzero result and is
            // reported as a failure.
            if (status == 0x19f9) {
                //  Flush the old passwords by changing through temporary passwords, then back
                //  to the given one...
                int passwordsChanged = 0;
                long suffix = System.currentTimeMillis();
                logger.info("Flushing old passwords (starting suffix: " + suffix + ")...");
                while (passwordsChanged < 55) {
                    String newPassword = password + suffix++;
                    // The count rises only when a temporary change succeeds.
                    status = dn.changePassword(logger, userIdFile.getAbsolutePath(), oldPassword, newPassword, false);
                    if (status == 0) {
                        passwordsChanged++;
                        // From now on the ID file opens with this temporary password, so it
                        // becomes the old password for the next change.
                        oldPassword = newPassword;
                        status = dn.changePassword(logger, userIdFile.getAbsolutePath(), oldPassword, password, false);
                        if (status == 0) {
                            //  flush completed - goodbye...
                            logger.info("Old passwords flushed after " + passwordsChanged + " changes.");
                            break;
                        }
                    }else {
                        break;
                    }
                }
            }
            if (status != 0) {
                logger.info(label + "SEVERE: Failed to change password in user's ID file! (status: " + status + ")");
            }else {
                passwordChangedInIDFile = true;
                logger.info(label + "Changed password in user's ID file.");
                // cachePassword tests again, so the password is cached only if it really opens the
                // changed file.
                cachePassword(label, userIdFile, username, password);
            }
        }
        stopUsingChangelog();
        return passwordChangedInIDFile;
    }

    /**
     * Removes the password for the given user.
     * This is actually accomplished by writing an entry in the password cache which has
     * no password.
     * If the user's ID file happens to be present, its password is *not* changed.
     * @param username the username of the user to make passwordless
     */
    public static synchronized void removeUserPassword(String username) {
        startUsingChangelog();
        String label = "PasswordAndIDManager: " + "removeUserPassword(" + username + "): ";
        logger.info(label + "Removing user's password...");
        changelog.info(label + "Old password was: " + obfu(pwCache.getPassword(username)));
        // A null password skips the ID file test in cachePassword, which is why a null file is
        // allowed here.
        cachePassword(label, null, username, null);
        stopUsingChangelog();
    }

    /**
     * Gets the cached password for the given user.
     * The cached password may be null if a password exists and we are unable to determine it,
     * or if the password does not exist.
     * @param username the username of the user for whom you need the password
     * @return the cached password for the given user
     */
    public static synchronized String getUserPassword(String username) {
        return pwCache.getPassword(username);
    }

    /**
     * Gets the saved user ID file of the given user (or future user ID file for that matter).
     * The directory holding the users' ID files is created if it is missing.
     * @param username the username of the user whose ID file you want
     * @return the user ID file, which may or may not exist
     */
    public static synchronized File getUserIDFile(String username) {
        // A failure to create the directory is logged, but the file object is still returned.
        if (!userIDFilesDir.exists() && !userIDFilesDir.mkdirs()) {
            boolean ownChangelog = changelogFileHandler == null;
            if (ownChangelog) {
                startUsingChangelog();
            }
            logger.severe("PasswordAndIDManager: Cannot create directory for users' ID files! (" + userIDFilesDir + ")");
            if (ownChangelog) {
                stopUsingChangelog();
            }
        }
        // The username is used directly as the file name; for example, "root" gives root.id.
        return new File(userIDFilesDir, username + ".id");
    }

    /**
     * Saves the given password for the certifier.
     * If the password is not null and does not work with the certifier's existing ID file, but the
     * cached old password does, the password is written into the certifier's existing ID file.
     * The password is only cached once it is known to open the certifier's ID file.
     * The certifier ID file is copied to the backup area when its password changed or no backup exists.
     * @param password the desired password, or null to make no change to password arrangements
     * @return true if the password was changed in the certifier's existing ID file, false if not
     *          (either no change was required or the change otherwise failed).
     */
    public static synchronized boolean saveCertifierPassword(String password) {
        startUsingChangelog();
        String label = "PasswordAndIDManager: " + "saveCertifierPassword(): ";
        // This may be null. testIDFilePassword then returns false, so a failed new password leads
        // to the "old password fails" branch.
        String oldPassword = pwCache.getPassword(certifierPasswordKey);
        // Password work always targets cert.id, never the saved copy.
        File certifierIDFile = certifierIDMainFile;
        boolean passwordChangedInIDFile = false;
        changelog.info(label + "Begin...");
        changelog.info(label + "ID file: " + certifierIDFile);
        changelog.info(label + "Old password: " + obfu(oldPassword));
        changelog.info(label + "New Password: " + obfu(password));
        if (password == null) {
            logger.info(label + "WARNING: Password is null! ID file unchanged.");
        }else if (!certifierIDFile.exists()) {
            logger.info(label + "WARNING: Certifier ID file does not exist (missing from save area)! ID file unchanged.");
        }else if (testIDFilePassword(certifierIDFile, password)) {
            logger.info(label + "Certifier ID file uses the given password - no changes required.");
            cachePassword(label, certifierIDFile, certifierPasswordKey, password);
        }else if (!testIDFilePassword(certifierIDFile, oldPassword)) {
            logger.info(label + "WARNING: Old password fails to open certifier ID file!  ID file unchanged.");
        }else {
            //  The certifier ID file has the old password, so change it!
            logger.info(label + "Changing password in certifier's ID file...");
            int status = new DominoNative().changePassword(logger, certifierIDFile.getAbsolutePath(), oldPassword, password);
            if (status != 0) {
                logger.info(label + "SEVERE: Failed to change password in certifier's ID file!");
            }else {
                passwordChangedInIDFile = true;
                logger.info(label + "Changed password in certifier's ID file.");
                cachePassword(label, certifierIDFile, certifierPasswordKey, password);
            }
        }
        // The backup copy depends only on the main file existing and either a successful change or
        // a missing backup. So it can also happen when the password is null or the change failed.
        if (certifierIDFile.exists() && (passwordChangedInIDFile || !certifierIDSavedFile.exists())) {
            if (!FileUtils.copyFile(certifierIDFile, certifierIDSavedFile)) {
                logger.warning(label + "Latest certifier ID file not saved to backup area!");
            }else {
                logger.info(label + "Latest certifier ID file saved to backup area.");
                changelog.info("Copied " + certifierIDFile + " -> " + certifierIDSavedFile);
            }
        }
        stopUsingChangelog();
        return passwordChangedInIDFile;
    }

    /**
     * saveServerIDFile retrieves the server's key file names from the notes.ini file, and then copies the key files
     * into the server ID files directory.
     */
    public static synchronized void saveServerIDFile() {
    	startUsingChangelog();    	
		String label = "PasswordAndIDManager: " + "saveServerIDFile(): ";
		
		logger.info(label + "Attempting to save server id file(s)...");
		Properties notes = DominoUtils.getNotesIniProps();
		// A missing key gives "" here. getServerIDFile then returns null, and copyServerIDFile
		// only logs a warning.
		String keyFilePath = notes.getProperty("KeyFileName", "");
		String serverKeyFilePath = notes.getProperty("ServerKeyFileName", "");
		
		changelog.info(label + "Storing server id file(s)...");
		changelog.info(label + "KeyFileName=" + keyFilePath);
		changelog.info(label + "ServerKeyFileName=" + serverKeyFilePath);
		
		File keyFile = getServerIDFile(keyFilePath);
		File serverKeyFile = getServerIDFile(serverKeyFilePath);
		File keyFileDest = new File(serverIDFilesDir, "KeyFile.id");
		File serverKeyFileDest = new File(serverIDFilesDir, "ServerKeyFile.id");
				
		copyServerIDFile(keyFile, keyFileDest);
		// The second copy is made only when both names are given and point to different files.
		// When they name the same file, only KeyFile.id is written.
		if (keyFile != null && serverKeyFile != null && !keyFile.equals(serverKeyFile))
			copyServerIDFile(serverKeyFile, serverKeyFileDest);
		
		stopUsingChangelog();
    }
    
	/**
	 * Attempts to copy the server id file from src to dst.
	 * @param src
	 * @param dst
	 */
    private static void copyServerIDFile(File src, File dst) {
    	String label = "PasswordAndIDManager: " + "copyServerIDFile(): ";
    	// src is null when its notes.ini entry was empty.
    	if (src != null && src.exists() && dst != null) {
    		if (FileUtils.copyFile(src, dst)) {
    			changelog.info(label + "Copied " + src + " -> " + dst);
    		}else {
    			logger.warning(label + src + " could not be copied to " + dst);
    		}
    	}
    	else{
    			logger.warning(label + "There was an error copying the server id file.");
    	} 	
    			
    }

    private static File getServerIDFile(String fileToGet) {
    	File newFile = null;
		// A bare file name is resolved under this directory. Any name containing '/' is used as
		// given, whether relative or absolute.
		String defaultPath = "/TWISTER/notesdata/";
    	if (fileToGet != null && !fileToGet.equals("")) {
    		if (fileToGet.indexOf('/') < 0){
    			newFile = new File(defaultPath + fileToGet);
    		}
    		else{
    			newFile = new File(fileToGet);
    		}
    	}
    	
    	return newFile;
    }
    
    /**
     * Gets this server's certifier password.
     * The cached password may be null if a password exists and we are unable to determine it,
     * or if the password does not exist.
     * @return the cached password for this server's certifier
     */
    public static synchronized String getCertifierPassword() {
        return pwCache.getPassword(certifierPasswordKey);
    }

    /**
     * Gets one of this server's certifier ID files which opens with the cached certifier password.
     * If neither does, the cache is repaired once and the check repeated.
     * @return either cert.id or !~Certifier~!.id, whichever opens with the cached password,
     *          or null if neither does
     */
    public static File getValidatedCertifierIDFile() {
        // This runs at most two passes with one repair between them. repairCache(false, false)
        // does nothing when the checksum is unchanged, so the second pass can see the same result
        // as the first. This method is not synchronized itself, so each call it makes takes the
        // lock separately.
        for (int i = 0; i < 2; i++) {
            String password = getCertifierPassword();
            // When both copies open, cert.id is preferred.
            if (testIDFilePassword(certifierIDMainFile, password)) {
                return certifierIDMainFile;
            }
            if (testIDFilePassword(certifierIDSavedFile, password)) {
                return certifierIDSavedFile;
            }
            //  the cached password works with neither cert file - try repairing the cache.
            if (i == 0) {
                logger.warning("PasswordAndIDManager.getValidatedCertifierIDFile: Repairing ID cache.");
                repairCache(false, false);
            }
        }
        //  no password cached works with either cert file, even after repair...
        return null;
    }
    
    //  ----

    /**
     * Tests whether an ID file can be opened with the given password.
     * @param idFile the file of the id file to test
     * @param password the password to test
     * @return true if the password can open the ID file, false if it cannot   
     */
    private static boolean testIDFilePassword(File idFile, String password) {
        // A null file, a missing file or a null password returns false without a native call. So a
        // null cached password never counts as opening anything.
        if (idFile == null || !idFile.exists() || password == null) {
            return false;
        }
        DominoNative dn = new DominoNative();
        return dn.testIDFilePassword(logger, idFile.getAbsolutePath(), password);
    }
    
    /**
     * Determines the password of an ID file by trying other passwords.
     * @param idFile the file of the id file to test
     * @param passwords a vector of passwords to try
     * @return a password guaranteed to work, if found, or null if we failed to find one.
     */
    private static String findIDFilePassword(File idFile, Vector passwords) {
        // Passwords are tried in Vector order, and the first one that opens the file wins. The
        // Vector may hold duplicates and nulls taken from the cache.
        String idFilePath = idFile.getAbsolutePath();
        DominoNative dn = new DominoNative();
        for (Iterator it = passwords.iterator(); it.hasNext(); ) {
            String password = (String)it.next();
            if (dn.testIDFilePassword(logger, idFilePath, password)) {
                return password;
            }
        }
        return null;
    }

    /**
     * Caches the given password for the given owner.
     * If the given password fails to open the given ID file, no change is made to the
     * cached password.
     * @param label the label for log messages
     * @param idFile the ID file against which to test the password (may be null if no password is given)
     * @param owner the owner which we cache the password against
     * @param password the password to cache
     */
    private static boolean cachePassword(String label, File idFile, String owner, String password) {
        boolean changedPasswordCache;
        // Only a null password skips the test; that is the path used to remove a password. Any
        // other password must open idFile before it is cached.
        if (password != null && !testIDFilePassword(idFile, password)) {
            //  We tried to cache a password, but it fails against the ID file!  Did not cache!
            //  Report whether the old cached password still works against the ID file.
            String oldPassword = pwCache.getPassword(owner);
            boolean oldPasswordWorks = false;
            // The old password is not tested again when it equals the new one, since that password
            // has just failed.
            if (oldPassword != null && !oldPassword.equals(password)) {
                oldPasswordWorks = testIDFilePassword(idFile, oldPassword);
            }
            if (oldPasswordWorks) {
                logger.warning(label + "Cannot cache new password: new password doesn't work, but the OLD (cached one) works.");
            }else if (oldPassword == null) {
                logger.severe(label + "Cannot cache new password: new password doesn't work, and there is no OLD one.");
            }else {
                logger.severe(label + "Cannot cache new password: new password doesn't work, and the OLD (cached one) doesn't work either!");
            }
            changedPasswordCache = false;
        }else {
            // The return value reflects only whether the cache write succeeded.
            changedPasswordCache = pwCache.modifyPassword(owner, password);
            if (changedPasswordCache) {
                logger.info(label + "Password cached.");
                changelog.info(label + "Password: " + obfu(password));
            }else {
                logger.warning(label + "Password cacheing failed!");
            }
        }
        return changedPasswordCache;
    }
    
    /**
     * Starts using the changelog for changelog logging until stopUsingChangelog is called.
     * This method guarantees to have logged the version.
     */
    private static void startUsingChangelog() {
        try {
            // The file is opened in append mode on every start. The handler is added to both
            // loggers, so ordinary log lines also reach the changelog while it is in use.
            changelogFileHandler = new FileHandler(changelogFile.getAbsolutePath(), true);
            changelogFileHandler.setFormatter(new SingleLineFormatter());
            // This keeps changelog lines out of parent handlers. The main logger still passes its
            // lines to its parents.
            changelog.setUseParentHandlers(false);
            changelog.addHandler(changelogFileHandler);
            logger.addHandler(changelogFileHandler);
        }catch (IOException e) {
            logger.log(Level.SEVERE, "PasswordAndIDManager: " + "Error opening changelog (" + changelogFile + ")", e);
        }
        // The version line is written only once per class load, at the first start.
        if (!loggedVersionInfo) {
            changelog.info("---- PasswordAndIDManager (lanark-7455) ----");
            loggedVersionInfo = true;
        }
    }
    /**
     * This is declared after its use, which is legal for a static field.
     */
    private static boolean loggedVersionInfo = false;

    /**
     * Ceases using the changelog, for changelog logging, after this method is called.
     */
    private static void stopUsingChangelog() {
        // The null check makes stop harmless when opening the file failed or the changelog was
        // already stopped.
        if (changelogFileHandler != null) {
            changelog.removeHandler(changelogFileHandler);
            logger.removeHandler(changelogFileHandler);
            changelogFileHandler.close();
            changelogFileHandler = null;
        }
    }
    
    /**
     * Obfuscates the given string argument for use in logging.
     * @param password the password to obfuscate
     * @return obfuscated password
     */
    private static String obfu(String password) {
        // String concatenation always returns a String, whatever encodePassword yields.
        return "" + UniConfPasswordDecoder.encodePassword(password);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Validates the cache contents of our password cache.
     * We make sure that every ID file in the cache is openable with the
     * cached password.
     * The certifier has two such files: cert.id and !~Certifier~!.id
     */
    public static synchronized void validateCache() {
        String label = "PasswordAndIDManager: ";
        logger.info(label + "Validating cache...");

        int missingIDFiles = 0;
        int unopenableIDFiles = 0;
        int openableIDFiles = 0;

        //  First, loop through combined list of certifier/user files (computing in the for loop)...
        TreeSet treeOfUsernames = new TreeSet(pwCache.getUsernames());
        for (Iterator it = treeOfUsernames.iterator(); it.hasNext(); ) {
            String username = (String)it.next();
            String password = pwCache.getPassword(username);

            //  Determine what ID file(s) can authenticate the given username...
            File idFiles[] = new File[2];
            if (username.equals(certifierPasswordKey)) {
                idFiles[0] = certifierIDMainFile;
                idFiles[1] = certifierIDSavedFile;
            }else {
                idFiles[0] = getUserIDFile(username);
                idFiles[1] = null;
            }

            //  Now, for each idFile that authenticates the given user, compute results...
            for (int i = 0; i < idFiles.length; i++) {
                File idFile = idFiles[i];
                if (idFile != null) {
                    if (!idFile.exists()) {
                        //  The id file is missing from the save area!
                        logger.info(label + "WARNING: ID file for " + username + " (" + idFile + ") does not exist!");
                        missingIDFiles++;
                    }else if (!testIDFilePassword(idFile, password)) {
                        logger.info(label + "WARNING: ID file for " + username + " (" + idFile + ") cannot be opened with cached password!");
                        unopenableIDFiles++;
                    }else {
                        logger.info(label + "ID file for " + username + " (" + idFile + ") can be opened OK with cached password.");
                        openableIDFiles++;
                    }
                }
            }
        }
        
        //  Report results...
        logger.info(label + "Cache validation results:");
        logger.info(label + "  " + Convert.numberOf("missing ID file", missingIDFiles));
        logger.info(label + "  " + Convert.numberOf("unopenable ID file", unopenableIDFiles));
        logger.info(label + "  " + Convert.numberOf("openable ID file", openableIDFiles));
        // The cache counts as valid only when no file is missing and none is unopenable.
        logger.info(label + "Cache is " + (missingIDFiles + unopenableIDFiles == 0 ? "Valid" : "Invalid!"));
        
    }

    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    private static long passwordCacheChecksum = 0;
    private static Vector checksumFiles = null;
    /**
     * The checksum covers the cache file, root.id and both certifier copies. The list is built
     * once and reused.
     */
    private static void savePasswordCacheChecksum() {
        if (checksumFiles == null) {
            checksumFiles = new Vector();
            checksumFiles.add(new File(userIDFilesDir, ".pwcache"));
            checksumFiles.add(new File(userIDFilesDir, "root.id"));
            checksumFiles.add(certifierIDMainFile);
            checksumFiles.add(certifierIDSavedFile);
        }
        passwordCacheChecksum = FileUtils.checksumCollectionOfFiles(checksumFiles, null);
    }
    /**
     * The first call always reports a change, so the first non-forced repair always runs.
     */
    private static boolean isPasswordCacheChecksumChanged() {
        if (checksumFiles == null) {
            savePasswordCacheChecksum();
            return true;
        }
        long oldPasswordCacheChecksum = passwordCacheChecksum;
        savePasswordCacheChecksum();
        return passwordCacheChecksum != oldPasswordCacheChecksum;
    }

    public static synchronized void repairCacheForced() {
        repairCache(false, true);
    }

    /**
     * exhaustive tries every cached password on files the owner's password cannot open. force
     * skips the checksum test.
     */
    public static synchronized void repairCache(boolean exhaustive, boolean force) {
        if (!force && !isPasswordCacheChecksumChanged()) {
            logger.info("PasswordAndIDManager: Cache unchanged - skipping repair.");
            return;
        }

        startUsingChangelog();
        String label = "PasswordAndIDManager: ";
        logger.info(label + "Repairing cache...");
        int missingIDFiles = 0;
        int unopenableIDFiles = 0;
        int openableIDFiles = 0;
        int repairedIDFiles = 0;
        
        boolean cert1missing = false;
        boolean cert2missing = false;
        // The list of passwords is taken before any repair, so passwords cached during this run
        // are not added to it.
        Vector allPasswords = new Vector();
        for (Iterator it = pwCache.getUsernames().iterator(); it.hasNext(); ) {
            String username = (String)it.next();
            String password = pwCache.getPassword(username);
            allPasswords.add(password);
        }

        //  First, loop through combined list of certifier/user files (computing in the for loop)...
        TreeSet treeOfUsernames = new TreeSet(pwCache.getUsernames());
        for (Iterator it = treeOfUsernames.iterator(); it.hasNext(); ) {
            String username = (String)it.next();
            String password = pwCache.getPassword(username);

            //  Determine what ID file(s) can authenticate the given username...
            File idFiles[] = new File[2];
            if (username.equals(certifierPasswordKey)) {
                idFiles[0] = certifierIDMainFile;
                idFiles[1] = certifierIDSavedFile;
            }else {
                idFiles[0] = getUserIDFile(username);
                idFiles[1] = null;
            }

            //  Now, for each idFile that authenticates the given user, compute results...
            for (int i = 0; i < idFiles.length; i++) {
                File idFile = idFiles[i];
                if (idFile != null) {
                    if (!idFile.exists()) {
                        //  The id file is missing from the save area!
                        logger.info(label + "WARNING: ID file for " + username + " (" + idFile + ") does not exist!");
                        missingIDFiles++;
                        // This records which certifier copy was missing, so a later successful
                        // copy can take it back out of the missing count.
                        cert1missing = cert1missing || idFile.equals(certifierIDMainFile);
                        cert2missing = cert2missing || idFile.equals(certifierIDSavedFile);
                    }else if (!testIDFilePassword(idFile, password)) {
                        if (!exhaustive) {
                            logger.info(label + "WARNING: ID file for " + username + " (" + idFile + ") cannot be opened with cached password!");
                            unopenableIDFiles++;
                        }else {
                            logger.info(label + "WARNING: ID file for " + username + " (" + idFile + ") cannot be opened with cached password: looking for another...");
                            String actualPassword = findIDFilePassword(idFile, allPasswords);
                            if (actualPassword == null) {
                                logger.info(label + "WARNING: ID file for " + username + " (" + idFile + ") cannot be opened with cached password or any other!");
                                unopenableIDFiles++;
                            }else {
                                logger.info(label + "REPAIR: ID file for " + username + " (" + idFile + ") cannot be opened with cached password, but another was found!");
                                cachePassword(label, idFile, username, actualPassword);
                                repairedIDFiles++;
                            }
                        }
                    }else {
                        logger.info(label + "ID file for " + username + " (" + idFile + ") OK - no repair required.");
                        openableIDFiles++;
                    }
                }
            }
        }
        
        //  Grab all the existing passwords and related, for the following ID files, for repair...
        //  Recall that we want certifier IDs to have the same main/saved passwords, and that we
        //  don't really care about any key used to fix the "root" ID file - any valid one will suffice.
        String oldRootPassword = getUserPassword("root");
        String oldCertPassword = getCertifierPassword();
        File rootIDFile = getUserIDFile("root");
        
        //  Now repair root's ID file, then the two certifier ID files...
        if (testIDFilePassword(rootIDFile, oldRootPassword)) {
            //  ID file root.id OK
            logger.info(label + "Root's ID file (" + rootIDFile + ") can be opened with the cached password (no problem).");
        }else if (testIDFilePassword(rootIDFile, oldCertPassword)) {
            //  repair root.id by fixing its password with the one from the certifier...
            logger.info(label + "REPAIR: Root's ID file (" + rootIDFile + ") cannot be opened with cached password, but can with the certifier's!");
            // root is then cached with the certifier's password; matching passwords are acceptable
            // for root.
            cachePassword(label, rootIDFile, "root", oldCertPassword);
            repairedIDFiles++;
        }else {
            logger.info(label + "CRITICAL: Root's ID file cannot be opened with the cached password!");
            logger.info(label + "CRITICAL: Lotus Foundations Support will need to repair the cache, with the known 'root' ID password (probably a former 'root' password).");
        }
        // Both tests use the certifier password read before root's repair. The repairs below use
        // oldRootPassword, which also holds its value from before root's repair.
        boolean cert1Openable = testIDFilePassword(certifierIDMainFile, oldCertPassword);
        boolean cert2Openable = testIDFilePassword(certifierIDSavedFile, oldCertPassword);
        //  If certifier ID can't be opened with cert password but root's does, fix certifier ID's password
        //  by setting its password to match root's.  Recall that we don't care about matching root's password
        //  with the certified password, although they are often the same, but we insist that the "main" certifier
        //  ID and "saved" certifier ID are made the same.
        if (!cert1Openable && testIDFilePassword(certifierIDMainFile, oldRootPassword)) {
            logger.info(label + "REPAIR: Certifier ID file (" + certifierIDMainFile + ") cannot be opened with cached password, but can with 'root's!");
            // If both copies open with root's password, the same password is cached twice and each
            // copy counts as repaired.
            cachePassword(label, certifierIDMainFile, certifierPasswordKey, oldRootPassword);
            repairedIDFiles++;
            cert1Openable = true;
        }
        if (!cert2Openable && testIDFilePassword(certifierIDSavedFile, oldRootPassword)) {
            logger.info(label + "REPAIR: Certifier ID file (" + certifierIDSavedFile + ") cannot be opened with cached password, but can with 'root's!");
            cachePassword(label, certifierIDSavedFile, certifierPasswordKey, oldRootPassword);
            repairedIDFiles++;
            cert2Openable = true;
        }
        if (cert1Openable && cert2Openable) {
            logger.info(label + "Both copies of the certifier ID file can be opened with the cached password (no problem).");
        }else if (cert1Openable && !cert2Openable) {
            
            //  The cert.id file works, so let's repair !~Certifier~!.id by making
            //  it into a copy of cert.id.  Then make sure that the cached (certifier)
            //  password works for !~Certifier~!.id (which it does by definition because
            //  cert.id with the cached password works, and now !~Certifier~!.id is a
            //  copy of cert.id)...
            
            logger.info(label + "REPAIR: Fixing cert ID by copying " + certifierIDMainFile + " to " + certifierIDSavedFile);
            // This overwrites the saved copy with cert.id.
            if (!FileUtils.copyFile(certifierIDMainFile, certifierIDSavedFile)) {
                logger.info(label + "WARNING: Latest certifier ID file not saved to backup area!");
            }else {
                logger.info(label + "Latest certifier ID file saved to backup area.");
                changelog.info(label + "Copied " + certifierIDMainFile + " -> " + certifierIDSavedFile);
                if (cert2missing) {
                    // The missing count drops only if the saved copy was counted as missing above.
                    missingIDFiles--;
                }
                repairedIDFiles++;
            }
        }else if (!cert1Openable && cert2Openable) {
            
            //  The !~Certifier~!.id file works, so let's repair cert.id by making
            //  it into a copy of !~Certifier~!.id.  Then make sure that the cached
            //  (certifier) password works for cert.id (which it does by definition
            //  because !~Certifier~!.id with the cached password works, and now
            //  cert.id is a copy of !~Certifier~!.id)...
            
            logger.info(label + "REPAIR: Fixing cert ID by copying " + certifierIDSavedFile + " to " + certifierIDMainFile);
            // This overwrites cert.id with the saved copy.
            if (!FileUtils.copyFile(certifierIDSavedFile, certifierIDMainFile)) {
                logger.info(label + "WARNING: Certifier ID file not restored from backup area!");
            }else {
                logger.info(label + "Certifier ID file restored from backup area.");
                changelog.info(label + "Copied " + certifierIDSavedFile + " -> " + certifierIDMainFile);
                if (cert1missing) {
                    missingIDFiles--;
                }
                repairedIDFiles++;
            }
        }else {
            logger.info(label + "CRITICAL: Neither copy of the certifier ID file can be opened with the cached password!");
            logger.info(label + "CRITICAL: Lotus Foundations Support will need to repair the cache, with the known certified ID password (probably a former 'root' password)!");
        }

        //  Report results...
        logger.info(label + "Cache repair results:");
        logger.info(label + "  " + Convert.numberOf("missing ID file", missingIDFiles));
        logger.info(label + "  " + Convert.numberOf("unopenable ID file", unopenableIDFiles));
        logger.info(label + "  " + Convert.numberOf("openable ID file", openableIDFiles));
        logger.info(label + "  " + Convert.numberOf("repaired ID file", repairedIDFiles));
        logger.info(label + "Cache is " + (missingIDFiles + unopenableIDFiles == 0 ? "Valid" : "Invalid!"));
        
        stopUsingChangelog();
        // The checksum is saved after this run's own cache and file writes, so they alone do not
        // trigger the next non-forced repair.
        savePasswordCacheChecksum();
    }
    
}
