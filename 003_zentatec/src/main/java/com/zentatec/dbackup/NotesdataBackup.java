/*
 * Backs up a Domino data directory into a backup directory: first the databases, then every other
 * file, then it removes backup entries that no longer match anything in the source. performBackup
 * calls init, then fills a shared set with each database that passed the symlink checks, using one
 * of three ways to list databases (a given list, the server directory, or a filesystem walk). Each
 * database goes through backupOrSkipDatabase, which either launches a sub-process with "-db path"
 * or runs backupDatabase. backupDatabase picks a DatabaseBackup class and falls back to creating a
 * full replica. backupFiles then mirrors the remaining files, skipping everything in that set, and
 * copies each file on a FileCopier thread watched for inactivity. The counters and the
 * BackupInfoStore are shared across these steps, and the times are loaded before the database pass
 * and stored after it.
 */
package com.zentatec.dbackup;

import com.zentatec.domino.DominoSession;
import com.zentatec.domino.DominoTeamNames;
import com.zentatec.domino.DominoUserInfo;
import com.zentatec.domino.DominoUtils;
import com.zentatec.logging.SingleLineFormatter;
import com.zentatec.utils.Convert;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.FileDeletionCallback;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.LinuxNative;
import com.zentatec.utils.ObjectFilter;
import com.zentatec.utils.Pad;
import com.zentatec.utils.Stopwatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;

/**
 * Each instance runs one backup pass; the counters only grow, so one instance gives totals for a
 * single performBackup call.
 */
public class NotesdataBackup {

    /**
     * Static and shared by all instances, so every constructor that gets a handler adds it to this
     * same logger.
     */
    private static Logger logger = Logger.getLogger("com.zentatec.dbackup.NotesdataBackup");
    /**
     * Logger.getLogger returns the same named logger to every instance; the constructor sends its
     * output only to the backup file handler when one is given.
     */
    private Logger detailLogger = Logger.getLogger("com.zentatec.dbackup.NotesdataBackup.detail");
    
    //************************************************************
    // Instance variables
    //************************************************************
    private final String logPrefix;
    /**
     * Passed on to BackupInfoStore and to every DatabaseBackup instance, so they all log to the
     * same file.
     */
    private final FileHandler backupFileHandler;
    
    /**
     * Built in the constructor but connected only in init; term is called after every pass,
     * whether or not init succeeded.
     */
    private DominoSession serverSession;
    /**
     * Stays null when noDomino is set; openDatabase(String) then returns null and replica creation
     * fails.
     */
    private DbDirectory serverDbDir;
    
    private File notesDataDir;
    private File backupDir;
    private File tempDir;
    /**
     * Relative paths as strings; when empty, every database found is a candidate; when non-empty,
     * it is both the filter in backupOrSkipDatabase and the work list of backupDatabasesFromList.
     */
    private final Vector dbsToBackup;
    
    /**
     * Stored in backupDir; the dead-file callback in performBackup protects it by the same literal
     * name.
     */
    private static final String BackupTimesPropertiesFilename = "BackupTimes.properties";
    
    private boolean noDatabaseBackups;
    private boolean noFileBackups;
    private boolean noDeadFileDeletions;
    private boolean noDomino;
    private boolean useSubProcs;
    private boolean isSubProc;
    /**
     * Fixed leading command words for a child process; launchSubProcToBackupSingleDatabase appends
     * "-db" and the relative path for each database.
     */
    private Vector subProcArgs;
    
    private int numDatabaseBackupsSucceeded = 0;
    private int numDatabaseBackupsFailed = 0;
    private int numDatabaseBackupsSkipped = 0;
    private int numFileBackupsSucceeded = 0;
    private int numFileBackupsFailed = 0;
    private int numFileBackupsSkipped = 0;
    /**
     * Filled by FileUtils.deleteUnmatchedFiles; going by the summary log, index 0 is directories
     * deleted, 1 is directories not deleted, 2 is files deleted and 3 is files not deleted.
     */
    private int[] deletionResults = new int[4];
    /**
     * These three codes are what the per-database methods return, and what a child's exit status
     * maps to: 0 succeeded, 1 skipped, anything else failed.
     */
    private static final int BackupSucceeded = 0;
    private static final int BackupFailed = 1;
    private static final int BackupSkipped = 2;
    
    /**
     * Compared with File.equals in backupFiles, so only the "mail" directory directly under
     * notesDataDir gets its ".ft" subdirectories skipped.
     */
    private final File mailDirectory;
    
    private final BackupInfoStore infoStore;
    
    /**
     * Maps lower-cased bare file names to TRUE; stays null until setIgnoreFile reads a list, and
     * checkIgnoreFileStatus treats null or empty as "nothing is suppressed".
     */
    private HashMap m_ignoreFiles=null;
    
    //************************************************************
    // Constants for indicating which type of backup to perform
    //************************************************************
    public static final int MethodReplicate = 0;
    /**
     * These values select the DatabaseBackup class name in backupDatabase; MethodSynchronize also
     * turns on loading and storing of backup times.
     */
    public static final int MethodSynchronize = 1;
    public static final int MethodCopy = 2;
    public static final int MethodNSFCopy = 3;
    
    private final int dbBackupMethod;
    
    private static final String ErrorBackingUp = "Error backing up ";
    
    /**
     * 60 × 1000 = 60000 ms, used both as the wait slice in backupOneFile and as the inactivity
     * limit that stops a copy.
     */
    private static final long AllowableInactiveTime = 60L * 1000L;
    
    public NotesdataBackup(String logPrefix, FileHandler backupFileHandler, String adminUsername, String adminPassword, 
                           File notesDataDir, File backupDir, File tempDir, Vector dbsToBackup,
                           boolean noDatabaseBackups, boolean noFileBackups,
                           boolean noDeadFileDeletions, boolean noDomino,
                           int dbBackupMethod, boolean useSubProcs, boolean isSubProc, 
                           Vector subProcArgs) {
        // The prefix is put in front of every log line, including those from the FileCopier
        // threads and the external processes.
        this.logPrefix = logPrefix;
        this.backupFileHandler = backupFileHandler;
        // Without a handler, both loggers keep their default handlers and the detail logger still
        // passes messages up to its parents.
        if (backupFileHandler != null) {
            backupFileHandler.setFormatter(new SingleLineFormatter());
            this.detailLogger.setUseParentHandlers(false);
            this.detailLogger.addHandler(backupFileHandler);
            logger.addHandler(backupFileHandler);
        }
        // Only constructs the session; the connection is made later in init, and is skipped
        // entirely when noDomino is set.
        this.serverSession = new DominoSession(new DominoUserInfo(), 33);

        this.notesDataDir = notesDataDir;
        this.backupDir = backupDir;
        this.tempDir = tempDir;
        this.dbsToBackup = dbsToBackup;
        this.noDatabaseBackups = noDatabaseBackups;
        this.noFileBackups = noFileBackups;
        this.noDeadFileDeletions = noDeadFileDeletions;
        this.noDomino = noDomino;
        this.dbBackupMethod = dbBackupMethod;
        this.useSubProcs = useSubProcs;
        this.isSubProc = isSubProc;
        this.subProcArgs = subProcArgs;
        // Derived rather than passed in, so it always follows notesDataDir.
        this.mailDirectory = new File(notesDataDir, "mail");

        // The times file lives in the backup directory itself, next to the backed-up data.
        this.infoStore = new BackupInfoStore(logPrefix, backupFileHandler, backupDir, BackupTimesPropertiesFilename);
    }
    
    private NotesdataBackup() {
        // Uses fixed paths under /local/notesdata and the backup team's home directory,
        // MethodCopy, and empty database and sub-process lists, so every database found is backed
        // up in-process.
        this("NotesdataBackup: ", null, "root", null, new File("/local/notesdata"), new File("/home/" + DominoTeamNames.getBackupTeam() + "/notesdata"), 
             new File("/home/" + DominoTeamNames.getBackupTeam() + "/temp"), new Vector(), false, false, false, false, NotesdataBackup.MethodCopy, false, false, new Vector());
    }
    
    /**
     * Reads a list of file names whose backup failures should count as skips. Each line is
     * trimmed, and blank lines or lines starting with '#' are dropped; for example "  Names.NSF "
     * is stored as "names.nsf". A missing file is only logged, and a null read returns early; in
     * both cases any list loaded before stays in place.
     */
    public void setIgnoreFile(String filepath)
    {
        File file = new File(filepath);
        if(!file.exists())
        {
            NotesdataBackup.logger.severe(this.logPrefix + "The suppress backup error file could not be read " + filepath );
        }
        else
        {
            Vector vec = FileUtils.readFileIntoVector(file);
            if( vec == null )
            {
                return;
            }
           
            // A fresh map replaces any earlier one, so a second successful call discards the names
            // from the first.
            m_ignoreFiles = new HashMap();
            
            // remove comments and empty lines in vector
            for(int x=0;x<vec.size();x++)
            {
                String fname = (String)vec.elementAt(x);
                fname = fname.trim();
                if (fname.length() > 0 && fname.charAt(0) != '#') 
                {
                    // Stored lower-cased because checkIgnoreFileStatus lower-cases the file name
                    // before looking it up, which makes matching case-insensitive and based on the
                    // name only, without its folder.
                    m_ignoreFiles.put(fname.toLowerCase(), Boolean.TRUE); 
                }
                
            }
        }

    }
    
    /**
     * Returns false at the first failure, and performBackup then skips every backup step but still
     * calls term.
     */
    private boolean init() {
        // Connect to the server
        if (!this.noDomino) {
            // A failed server connection aborts the pass before any directory is touched.
            if (!this.serverSession.init())
                return false;
            this.serverDbDir = this.serverSession.getDbDirectory();
        }
        
        // Make sure the backup path exists
        this.backupDir.mkdirs();
        if (!this.backupDir.exists()) {
            logger.severe(this.logPrefix + "Init, failed to create path to '" + this.backupDir + "'");
            return false;
        }
        if (!this.backupDir.isDirectory()) {
            logger.severe(this.logPrefix + "Init, '" + this.backupDir + "' exists, but is not a directory");
            return false;
        }
        
        // Make sure the temp path exists
        this.tempDir.mkdirs();
        if (!this.tempDir.exists()) {
            logger.severe(this.logPrefix + "Init, failed to create path to '" + this.tempDir + "'");
            return false;
        }
        if (!this.tempDir.isDirectory()) {
            logger.severe(this.logPrefix + "Init, '" + this.tempDir + "' exists, but is not a directory");
            return false;
        }
        
        return true;
    }
    
    /**
     * Runs even when init failed or noDomino is set, so DominoSession.term must cope with a
     * session that never connected.
     */
    private void term() {
        this.serverSession.term();
    }
    
    public BackupInfoStore getBackupInfoStore() {
        return this.infoStore;
    }
    
    public int getNumDatabaseBackupsSucceeded() {
        return this.numDatabaseBackupsSucceeded;
    }
    
    public int getNumDatabaseBackupsFailed() {
        return this.numDatabaseBackupsFailed;
    }
    
    /**
     * With a database list, skips are worked out as list size minus succeeded and failed, for
     * example 10 listed, 6 succeeded and 1 failed give 3. This is because the skip counter also
     * counts databases that were outside the list.
     */
    public int getNumDatabaseBackupsSkipped() {
        if (this.dbsToBackup.size() == 0)
            return this.numDatabaseBackupsSkipped;
        return this.dbsToBackup.size() - (numDatabaseBackupsSucceeded + numDatabaseBackupsFailed);
    }
    
    /**
     * The order is fixed: init, load times, the database pass, store or delete the times, the file
     * pass, the dead-file pass, then term. The file pass depends on the set filled during the
     * database pass. Returns false if any step reported a failure.
     */
    public boolean performBackup() {
        boolean totallySuccessful = true;
        Stopwatch totalBackupTime = new Stopwatch();
        totalBackupTime.start();
        
        logger.info(logPrefix + "Backup begins.");
        logger.info(logPrefix + "Backup to: '" + backupDir + "'");
        
        // If initialization fails, don't perform backup
        if (!init()) {
            totallySuccessful = false;
        } else {
            
            // Receives the source File of each database that passed the symlink checks;
            // backupFiles uses it as its skip set, so a database is never copied a second time as
            // a plain file.
            HashSet databases = new HashSet();
            
            // Backup times are only needed when synchronizing
            if (this.dbBackupMethod == MethodSynchronize) {
                infoStore.load();
            }
            
            // Backup all appropriate databases
            if (this.isSubProc) {
                if (!backupDatabasesFromList(databases))
                    totallySuccessful = false;
            } else if (!this.noDomino) {
                if (!backupDatabasesUsingDomino(databases))
                    totallySuccessful = false;
            } else {
                if (!backupDatabasesUsingFilesystem(databases))
                    totallySuccessful = false;
            }
            
            // With sub-processes, each one stores the times of its own database.
            if (this.dbBackupMethod == MethodSynchronize && !this.useSubProcs)
                infoStore.store();
            else if (this.dbBackupMethod != MethodSynchronize) (new File(this.backupDir, BackupTimesPropertiesFilename)).delete();
        
            // Backup all non-replica files
            if (!this.noFileBackups) {
                // Runs over the whole data directory tree, starting at its root.
                if (!backupFiles(notesDataDir, backupDir, databases))
                    totallySuccessful = false;
            }
            
            if (!this.noDeadFileDeletions) {
                logger.info(logPrefix + "Removing dead files from '" + backupDir + "'");
                // The callback keeps the backup's own log files, the status file and the times
                // file from being treated as dead, since none of them exists in the data
                // directory.
                FileUtils.deleteUnmatchedFiles(notesDataDir, backupDir, this.deletionResults, new FileDeletionCallback() {
                    public boolean isFileDeletable(File file) {
                        String filename = file.getName();
                        if (filename.startsWith("BackupLog_") && filename.endsWith(".txt"))
                            return false;
                        if (filename.equals(".backup-status"))
                            return false;
                        if (filename.equals("BackupTimes.properties"))
                            return false;
                        return true;
                    }
                    public void deletionResult(File file, boolean deleted, boolean wasDir) {
                        String result = deleted ? "Deleted" : "Failed to delete";
                        String what = wasDir ? "directory" : "file";
                        // Each deletion attempt is written to the detail log only; the totals come
                        // from deletionResults.
                        detailLogger.info(logPrefix + result + " dead " + what + ": " + file);
                    }
                });
            }
        }
        
        // term runs before the summary, so the Domino session is released even if the summary
        // logging throws.
        this.term();
        
        totalBackupTime.stop();
        // Child processes print no summary; the parent prints it, with its counts built from the
        // children's exit statuses.
        if (!this.isSubProc) {
            logger.info(logPrefix + "Backup done in " + Convert.secondsToString((int) (totalBackupTime.read() / 1000)));
            logger.info(logPrefix + "Database backups: " + Pad.pad(this.numDatabaseBackupsSucceeded, 5) + " succeeded, " + 
                        Pad.pad(this.numDatabaseBackupsFailed, 5) + " failed, " + Pad.pad(getNumDatabaseBackupsSkipped(), 5) + " skipped (unchanged).");
            logger.info(logPrefix + "File     backups: " + Pad.pad(this.numFileBackupsSucceeded, 5) + " succeeded, " + 
                        Pad.pad(this.numFileBackupsFailed, 5) + " failed, " + Pad.pad(this.numFileBackupsSkipped, 5) + " skipped (unchanged).");
            logger.info(logPrefix + "Dead directories: " + Pad.pad(this.deletionResults[0], 5) + " deleted,   " + Pad.pad(this.deletionResults[1], 5) + " not deleted.");
            logger.info(logPrefix + "Dead files      : " + Pad.pad(this.deletionResults[2], 5) + " deleted,   " + Pad.pad(this.deletionResults[3], 5) + " not deleted.");
            
           // Adds the copy statistics that DatabaseBackup keeps across all of its instances.
           DatabaseBackup.reportFileCopyStats(logger, logPrefix);
        }
        
        return totallySuccessful;
    }
    
    /**
     * Walks the server's database directory. If getFilePath fails, the path stays null;
     * backupOrSkipDatabase then counts that database as failed and does not try the raw-copy
     * fallback.
     */
    private boolean backupDatabasesUsingDomino(Set databasePaths) {
        this.detailLogger.info(this.logPrefix + "Backing up databases from '" + notesDataDir + "' to '" + backupDir + "'");
        
        boolean totallySuccessful = true;
        try {
            for (Database db = this.serverDbDir.getFirstDatabase(1246); db != null; db = this.serverDbDir.getNextDatabase()) {
                String dbRelativePath = null;
                try {
                    dbRelativePath = db.getFilePath();
                } catch (NotesException e) {
                    logger.log(Level.SEVERE, this.logPrefix + "Cannot get database relative path for '" + db + "'", e);
                }
                if (!backupOrSkipDatabase(databasePaths, db, dbRelativePath))
                    totallySuccessful = false;
            }
        } catch (NotesException e) {
            logger.log(Level.SEVERE, this.logPrefix + "GetFirst/NextDatabase", e);
            totallySuccessful = false;
        }
        
        return totallySuccessful;
    }
    
    /**
     * Used when there is no Domino connection: it walks the filesystem, turns absolute paths into
     * paths relative to the data directory, and passes a null database handle.
     */
    private boolean backupDatabasesUsingFilesystem(Set databasePaths) {
        // Make note of the absolute path of the notesdata directory. We use this later
        // to calculate database relative paths.
        String notesDataDirAbsPath = this.notesDataDir.getAbsolutePath();
        // The trailing separator makes the prefix strip leave no leading slash:
        // "/local/notesdata/" taken from "/local/notesdata/mail/user1.nsf" leaves
        // "mail/user1.nsf".
        if (!notesDataDirAbsPath.endsWith(File.separator))
            notesDataDirAbsPath = notesDataDirAbsPath + File.separator;
        
        this.detailLogger.info(this.logPrefix + "Backing up databases from '" + notesDataDir + "' to '" + backupDir + "'");
        
        boolean totallySuccessful = true;
        Vector databases = new Vector();
        
        findAllDatabases(notesDataDir, databases);
        for (int i = 0; i < databases.size(); i++) {
            File f = (File) databases.elementAt(i);
            String dbRelativePath = f.getAbsolutePath();
            
            // A file whose absolute path does not start with the prefix keeps its full absolute
            // path as its "relative" path.
            if (dbRelativePath.startsWith(notesDataDirAbsPath)) {
                dbRelativePath = dbRelativePath.substring(notesDataDirAbsPath.length());
            }
            if (!backupOrSkipDatabase(databasePaths, null, dbRelativePath)) 
                totallySuccessful = false;
        }
        
        return totallySuccessful;
    }
    
    /**
     * Opens each listed path on the server, or passes null when noDomino is set. Each result is
     * logged as OK or ERROR, and the boolean answer is false if any database failed.
     */
    private boolean backupDatabasesFromList(Set databasePaths) {
        this.detailLogger.info(this.logPrefix + "Backing up databases from '" + notesDataDir + "' to '" + backupDir + "'");
        
        boolean totallySuccessful = true;
        
        for (int i = 0; i < this.dbsToBackup.size(); i++) {
            String dbRelativePath = (String) this.dbsToBackup.elementAt(i);
            
            try {
                Database db = this.noDomino ? null : this.serverDbDir.openDatabase(dbRelativePath);
                boolean result = backupOrSkipDatabase(databasePaths, db, dbRelativePath);
                if(result) {
                    logger.info(this.logPrefix+"backupOrSkipDatabase("+dbRelativePath+") -> OK");
                } else {
                    logger.info(this.logPrefix+"backupOrSkipDatabase("+dbRelativePath+") -> ERROR");
                    totallySuccessful = false;
                }
            } catch (NotesException e) {
                logger.log(Level.SEVERE, this.logPrefix + "Cannot open " + dbRelativePath, e);
                totallySuccessful = false;
                this.numDatabaseBackupsFailed++;
            }
        }
        
        return totallySuccessful;
    }
    
    /**
     * Decides a database's fate and updates the counters. Path errors and symlinks are skipped.
     * Otherwise the database is added to the set, then the checks run in order: noDatabaseBackups,
     * the DAOS catalog, the mail-journal move, the list filter, and finally a sub-process or
     * in-process backup. A failure then gets one more chance through handleFailure.
     */
    private boolean backupOrSkipDatabase(Set databasePaths, Database db, String dbRelativePath) {        
        int result = BackupFailed;
        // lstat fills this buffer and st_mode reads the mode from it; its layout belongs to
        // LinuxNative.
        int[] statbuf = new int[7];
        LinuxNative ln = new LinuxNative();
        
        if (dbRelativePath != null) {
            File sourceFile = new File(this.notesDataDir, dbRelativePath);
            String twisterPath = "/TWISTER/notesdata/";
            String localPath = this.notesDataDir.getAbsolutePath();      

            // lstat does not follow a final symlink, so this catches a database file that is
            // itself a link; the canonical-path comparison below catches links in the parent
            // directories.
            int status = ln.lstat(sourceFile.getPath(), statbuf);
            boolean containsLink = false;
            
            // Make sure that the canonical path starts with either the general path
            // (as in the symlink) or the backup path (for when restored onto a new system)
            boolean pathError = false;
            // Example with localPath "/local/notesdata" and relative path "mail/a.nsf": the
            // canonical path "/local/notesdata/mail/a.nsf" passes. If "mail" links to
            // "/TWISTER/notesdata/mail", the path "/TWISTER/notesdata/mail/a.nsf" also passes. A
            // path under "/data" is flagged as containing a link.
            try {
                String canonPath = sourceFile.getCanonicalPath();
                if (!canonPath.startsWith(localPath) && !canonPath.startsWith(twisterPath))
                    containsLink = true;
                else if (canonPath.startsWith(localPath) && !canonPath.equals(localPath + "/" + dbRelativePath)) 
                    containsLink = true;
                else if (canonPath.startsWith(twisterPath) && !canonPath.equals(twisterPath + dbRelativePath)) 
                    containsLink = true;
                
            } catch (Exception e) {
                detailLogger.info(this.logPrefix + "Cannot get canonical path of file '" + sourceFile + "'");
                pathError = true;
            }
            
            // A path that cannot be resolved is counted as skipped, not failed, even though it is
            // logged with the error prefix.
            if (pathError) {
                detailLogger.info(this.logPrefix + ErrorBackingUp + "There was an error backing up the database");
                result = BackupSkipped;
            } else if (status == 0 && LinuxNative.S_ISLNK(LinuxNative.st_mode(statbuf))) {
                detailLogger.info(this.logPrefix + "Ignoring database symlink '" + sourceFile + "'");
                result = BackupSkipped;
            }
            else if (containsLink) {
                detailLogger.info(this.logPrefix + "Ignoring database whose path contains a symlink '" + dbRelativePath + "'");
                result = BackupSkipped;
            } else {
                
                // Put the object into the database vector. This allows us to remember which backed up files should not
                // be deleted in the later "dead files" phase.
                databasePaths.add(sourceFile);
                
                // If we're skipping all databases, go to the next one
                if (this.noDatabaseBackups) 
                    result = BackupSkipped;
                else if ("daoscat.nsf".equals(dbRelativePath)) {
                    this.detailLogger.info(this.logPrefix + "Ignoring DAOS catalog (daoscat.nsf)");
                    result = BackupSkipped;
                } else if (this.mailJournalMoved(db, dbRelativePath))            // Try to move the destination of any mail-journalling databases.
                    result = BackupSkipped;
                else if (this.dbsToBackup.size() > 0 && !this.dbsToBackup.contains(dbRelativePath)) 
                    result = BackupSkipped;
                else if (this.useSubProcs)
                    result = launchSubProcToBackupSingleDatabase(db, dbRelativePath);
                else
                    result = backupSingleDatabase(db, dbRelativePath);
            }
        }
        
        // Only a real path can fall back to a raw copy; a null path stays failed.
        if (result == BackupFailed && dbRelativePath != null)
            result = handleFailure(dbRelativePath);
        
        switch (result) {
            case BackupSucceeded: 
                this.numDatabaseBackupsSucceeded++; 
                break;
            case BackupFailed: 
                this.numDatabaseBackupsFailed++; 
                logger.severe(this.logPrefix + ErrorBackingUp + dbRelativePath);
                break;
            case BackupSkipped: 
                this.numDatabaseBackupsSkipped++; 
                break;
        }
        
        // Skipped counts as a success for the caller's overall result.
        return result != BackupFailed;
    }
    
    /**
     * Handles file copies in the case of database copy failure.
     *
     * Copies files as binary data if no previous backup exists.
     */
    int handleFailure(String dbRelativePath) {
        File sourceFile = new File(notesDataDir, dbRelativePath);
        File backupFile = new File(backupDir, dbRelativePath);
        
        logger.warning(logPrefix + "Backup failed for " + sourceFile.getAbsolutePath());
        if (!backupFile.exists()) {
            logger.warning("No previous backup file detected - attempting file copy.");
            if (!FileUtils.copyFile(sourceFile, backupFile)) {
                logger.severe("File copy failed for " + sourceFile.getAbsolutePath());
                return BackupFailed;
            }
        }
        
        return checkIgnoreFileStatus(sourceFile);
    }
    
    /**
     * Checks if given file is a valid suppress backup error file.
     */
    int checkIgnoreFileStatus(File file) {
        if (m_ignoreFiles == null) {
            return BackupFailed;
        }
        
        if (m_ignoreFiles.size()==0) {
            return BackupFailed;
        }
        
        Object tmp = m_ignoreFiles.get(file.getName().toLowerCase());
        if (tmp != null) {
            logger.info("File " + file.toString() + " found in suppress error file list. Ignoring backup failure.");
            return BackupSkipped;
        }
        return BackupFailed;
    }
    
    /**
     * Releases the database handle and runs finalization and GC in this process before the child
     * starts. The command is the fixed arguments plus "-db" and the path; for example [cmd, args…]
     * becomes [cmd, args…, "-db", "mail/a.nsf"]. The child's exit status 0, 1 or other maps to
     * succeeded, skipped or failed.
     */
    private int launchSubProcToBackupSingleDatabase(Database db, String dbRelativePath) {    
        DominoUtils.safeRecycle(db);
        db = null;
        System.runFinalization();
        System.gc();

        String[] fixedArgs = (String[]) this.subProcArgs.toArray(new String[this.subProcArgs.size()]);
        String[] cmdarray = new String[fixedArgs.length + 2];
        System.arraycopy(fixedArgs, 0, cmdarray, 0, fixedArgs.length);
        int i = fixedArgs.length;
        cmdarray[i++] = "-db";
        cmdarray[i++] = dbRelativePath;

        ExternalProcess proc = new ExternalProcess(cmdarray);
        proc.setLogPrefix(this.logPrefix);
        proc.setOutputLogging(true, true);
        proc.setOutputLogger(detailLogger);
        proc.setRunnableName("Backup of " + dbRelativePath);
        // run blocks until the child exits, so databases are backed up one at a time.
        proc.run();

        int exitStatus = proc.getExitStatus();
        this.detailLogger.info(this.logPrefix + "Sub-proc for " + dbRelativePath + " returned: " + exitStatus);

        switch (exitStatus) {
          case 0 :
            return BackupSucceeded;
          case 1 :
            return BackupSkipped;
          default :
            return BackupFailed;
        }    
    }

    /**
     * Wraps backupDatabase and always recycles the handle afterward, whatever the result.
     */
    private int backupSingleDatabase(Database db, String dbRelativePath) {
        int result = BackupFailed;

        this.detailLogger.info(this.logPrefix + "Checking database '" + dbRelativePath + "'");
        
        File sourceFile = new File(this.notesDataDir, dbRelativePath);
        File backupFile = new File(this.backupDir, dbRelativePath);
        
        result = backupDatabase(db, dbRelativePath, sourceFile, backupFile);
        
        DominoUtils.safeRecycle(db);
        db = null;
        System.runFinalization();
        System.gc();
        
        return result;
    }
    
    /**
     * When a backup already exists, writes into the temp directory first so the old copy stays
     * whole until the new one is complete. Asks the configured DatabaseBackup to update or copy.
     * If that cannot be done, it builds a full replica instead and records when the replica
     * started. Finally it swaps the temp copy into place through a ".OLD" rename.
     */
    private int backupDatabase(Database pdb, String dbRelativePath, File sourceFile, File backupFile) {
        // Creates the folder structure of the relative path under backupDir, such as
        // backupDir/mail for "mail/a.nsf".
        backupFile.getParentFile().mkdirs();
        
        this.detailLogger.info(this.logPrefix + "Backing up database '" + dbRelativePath + "' to '" + backupFile + "'");
               
        // If a backup already exists, write the new copy to the temp directory first.
        File replicateTo = backupFile;
        // Temp names use only the file name: first tempDir/a.nsf, then tempDir/a.nsf.TMP if that
        // one cannot be deleted; if neither can be cleared, this database fails.
        if (replicateTo.exists()) {
            replicateTo = new File(this.tempDir, backupFile.getName());
            if (replicateTo.exists() && !replicateTo.delete()) {
                replicateTo = new File(this.tempDir, backupFile.getName() + ".TMP");
                if (replicateTo.exists() && !replicateTo.delete()) {
                    logger.severe(this.logPrefix + "Cannot create temp file in " + this.tempDir + " for '" + dbRelativePath + "'");
                    return BackupFailed;
                }
            }
            this.detailLogger.info(this.logPrefix + "Using temp file '" + replicateTo + "'");
        }
        
        // Pick the backup class for the configured backup method
        boolean replicaCreationRequired = true;
        
        // These fully qualified names are loaded by DatabaseBackup.getInstance; the backup target
        // is backupFile, and the output goes to replicateTo, which may be the temp copy.
        String backupClass = "";
        
        switch(this.dbBackupMethod)
        {
          case MethodReplicate:
              backupClass = "com.zentatec.dbackup.DatabaseReplicator";
              break;
          case MethodSynchronize:
              backupClass = "dev.zentatec.dbackup.DatabaseSynchronizer";
              break;
          case MethodCopy:
              backupClass = "dev.zentatec.dbackup.DatabaseCopier";
              break;
          case MethodNSFCopy:
              backupClass = "com.zentatec.dbackup.NSFCopier";
              break;
        }
        
        DatabaseBackup dbBackup = DatabaseBackup.getInstance(backupClass, logPrefix, this.backupFileHandler, this, dbRelativePath, pdb, sourceFile, backupFile, replicateTo);

        this.detailLogger.info(this.logPrefix + "Attempt " + dbBackup.nameForLog(false) + " of '" + dbRelativePath + "' with '" + backupFile + "' to '" + replicateTo + "'");
        // The GC and finalization right after execute clear Domino objects the backup class left
        // unreferenced before any replica is made.
        int result = dbBackup.execute();
        
        System.runFinalization();
        System.gc();
        
        // Any result not handled here keeps replicaCreationRequired at its starting value of true,
        // so it leads to a full replica.
        switch (result)
        {
            case DatabaseBackup.BackupNotPossible:
                this.detailLogger.info(this.logPrefix + dbBackup.nameForLog(true) + " of '" + dbRelativePath + "' with '" + backupFile + "' to '" + replicateTo + "' not possible.");
                replicaCreationRequired = true;
                break;
            case DatabaseBackup.BackupSuccessful:
                this.detailLogger.info(this.logPrefix + dbBackup.nameForLog(true) + " of '" + dbRelativePath + "' with '" + backupFile + "' to '" + replicateTo + "' succeeded.");
                replicaCreationRequired = false;
                break;
            case DatabaseBackup.BackupNotNecessary:
                this.detailLogger.info(this.logPrefix + dbBackup.nameForLog(true) + " of '" + dbRelativePath + "' with '" + backupFile + "' indicates backup not required - done!");
                return BackupSkipped;
            default:
        }    
      
        // A full replica is built from scratch: the target is deleted first, and the database is
        // opened again by its path on the server.
        if (replicaCreationRequired)
        {
            if (sourceFile == null) {
                logger.severe(this.logPrefix + "'" + dbRelativePath + "' replica creation required, but db = null");
                return BackupFailed;
            }
            
            // The start time, taken before the replica begins, is what putTimeAll records, so
            // changes made while the replica is being built fall after the recorded time.
            Date beginReplica = new Date();
            replicateTo.delete();
            
            this.detailLogger.info(this.logPrefix + "Begin creating replica of database '" + dbRelativePath + "' in '" + replicateTo + "'");
            Database replica = null;
            try {
                // See if we can gain access to the database
                Database db = openDatabase(dbRelativePath);
                // With no server connection, openDatabase returns null and the fallback fails
                // here.
                if (db == null) {
                    logger.log(Level.SEVERE, this.logPrefix + "'" + dbRelativePath + "' replica creation failed");
                    return BackupFailed;
                }

                // Create the replica
                replica = db.createReplica("", replicateTo.getPath());
                this.detailLogger.info(this.logPrefix + "Done  creating replica of database '" + dbRelativePath + "' in '" + replicateTo + "'");
            } catch (NotesException e) {
                logger.log(Level.SEVERE, this.logPrefix + "'" + dbRelativePath + "' replica creation failed", e);
                return BackupFailed;
            }

            // Remember the begin creating replica time
            infoStore.putTimeAll(dbRelativePath, beginReplica);
            
            DominoUtils.safeRecycle(replica);
            replica = null;
        }
        
        // Copy replica in the temp dir over the old one. We copied it there in the case that we were
        // only updating and not creating. Now, once we have a full copy in the temp dir, we'll move it
        // over the old database.
        if (backupFile != replicateTo) {
            File oldBackup = new File(this.backupDir, backupFile.getName() + ".OLD");
            if (!backupFile.renameTo(oldBackup)) {
                logger.severe(this.logPrefix + "Cannot rename old backup copy '" + backupFile + "' to '" + oldBackup + "', latest copy remains in: '" + replicateTo + "'");
                return BackupFailed;
            } else {
                logger.info(this.logPrefix + "Renamed old backup copy '" + backupFile + "' to '" + oldBackup + "'");
            }
            if (!replicateTo.renameTo(backupFile)) {
                logger.severe(this.logPrefix + "Cannot rename new backup copy '" + replicateTo + "' to '" + backupFile + "', latest copy remains in: '" + replicateTo + "'");
                return BackupFailed;
            } else {
                logger.info(this.logPrefix + "Renamed new backup copy '" + replicateTo + "' to '" + backupFile + "'");
            }
            if (!oldBackup.delete())
                logger.warning(this.logPrefix + "Cannot delete old backup copy '" + oldBackup + "'");
            logger.info(this.logPrefix + "Deleted old backup copy '" + oldBackup + "'");
        }
        
        return BackupSucceeded;
    }
    
    /**
     * Any NotesException from isOpen is read as "not open".
     */
    private boolean isOpen(Database db) {
        try {
            return db.isOpen();
        } catch (NotesException e) {
            return false;
        }
    }
    
    /**
     * Tries in order: open with the current credentials, then reopen by file path through the
     * server directory, then a final check. Returns true only if that final isOpen check passes.
     */
    public boolean openDatabase(Database db) {
        // See if we can gain access to the database
        if (!isOpen(db)) {
            try {
                db.open();
            } catch (NotesException e) {
                logger.warning(this.logPrefix + "'" + db + "' open failed with admin credentials - trying server credentials");
            }
        }
        if (!isOpen(db)) {
            try {
                db = this.serverDbDir.openDatabase(db.getFilePath());
                logger.info(this.logPrefix + "'" + db + "' open succeeded with server credentials");
            } catch (NotesException e) {
                logger.log(Level.SEVERE, this.logPrefix + "'" + db + "' open failed with server credentials", e);
            }
        }
        if (!isOpen(db)) {
            logger.severe(this.logPrefix + "'" + db + "' unable to open");
            return false;
        }
        return true;
    }
    
    /**
     * Callers pass a path relative to the data directory. Returns null when there is no server
     * connection or the open throws; the first check on db is always true.
     */
    public Database openDatabase(String absolutePath) {
        Database db = null;
        if (db == null && this.serverDbDir != null) {
            try {
                db = this.serverDbDir.openDatabase(absolutePath);
                logger.info(this.logPrefix + "'" + absolutePath + "' open succeeded with server credentials");
            } catch (NotesException e) {
                logger.log(Level.SEVERE, this.logPrefix + "'" + absolutePath + "' open failed with server credentials", e);
            }
        }
        return db;
    }
    
    /**
     * Adds files ending in .nsf or .ntf, and files named mail.box, matched case-insensitively. All
     * files in a directory are added before any of its subdirectories, which are searched through
     * File.isDirectory and so include symlinked ones. A directory that cannot be listed is logged
     * and skipped.
     */
    private void findAllDatabases(File dir, Vector databases) {
        String[] files = dir.list();
        if (files == null) {
            logger.severe(this.logPrefix + "Cannot list directory '" + dir + "'");
            return;
        }
        
        for (int i = 0; i < files.length; i++) {
            File f = new File(dir, files[i]);
            if (!f.isDirectory()) {
                String name = f.getName().toLowerCase();
                if (name.endsWith(".nsf") || name.endsWith(".ntf") || name.equals("mail.box"))
                    databases.add(f);
            }
        }
        
        for (int i = 0; i < files.length; i++) {
            File f = new File(dir, files[i]);
            if (f.isDirectory())
                findAllDatabases(f, databases);
        }
    }
    
    /**
     * Mirrors sourceDir into backupDir recursively, skipping databases already in the set, and
     * counts each file as succeeded, failed or skipped. Set lookups match because both this method
     * and backupOrSkipDatabase build their File objects by joining names onto notesDataDir.
     * Returns false if any file or subdirectory failed.
     */
    private boolean backupFiles(File sourceDir, File backupDir, Set ignore) {
        // The transaction log directory is matched by this literal absolute path, not relative to
        // notesDataDir.
        if (sourceDir.getAbsolutePath().equals("/local/notesdata/logdir")) {
            this.detailLogger.info(this.logPrefix + "Ignoring transaction log dir '" + sourceDir + "'");
            return true;
        }
        
        boolean thisIsTheMailDir = sourceDir.equals(this.mailDirectory);
        
        this.detailLogger.info(this.logPrefix + "Backing up non-database files from '" + sourceDir + "' to '" + backupDir + "'");
        
        boolean totallySuccessful = true;
        backupDir.mkdirs();
        int[] statbuf = new int[7];
        LinuxNative ln = new LinuxNative();

        String[] files = sourceDir.list();
        if (files == null) {
            logger.severe(this.logPrefix + "Cannot list directory '" + sourceDir + "'");
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            File source = new File(sourceDir, files[i]);
            File backup = new File(backupDir, files[i]);
            
            // A symlink to a directory is not descended; it falls into the file branch, and
            // backupOneFile recreates the link itself.
            int status = ln.lstat(source.getPath(), statbuf);
            boolean isLink = false;
            if (status == 0 && LinuxNative.S_ISLNK(LinuxNative.st_mode(statbuf)))
                isLink = true;
            
            // If the source directory is a symlink, copy the files
            // themselves instead of the data under the directory.
            if (source.isDirectory() && !isLink) {
                if (thisIsTheMailDir && files[i].endsWith(".ft")) 
                    this.detailLogger.info(this.logPrefix + "Ignoring full-text index directory '" + source + "'");
                else {
                    if (!backupFiles(source, backup, ignore))
                        totallySuccessful = false;
                }
            } else {
                // If this database was already backed up, skip it.
                // Otherwise, assume it's a non-database.
                if (ignore.contains(source)) {
                    // Skip it - we already did it
                } else {
                    // If this is a lock file, skip it.
                    if (source.getName().endsWith(".lck") && source.length() == 0) {
                        this.detailLogger.info(this.logPrefix + "Ignoring lock file '" + source + "'");
                    } else if ("daos.cfg".equals(source.getName())) {
                        this.detailLogger.info(this.logPrefix + "Skipping DAOS config (daos.cfg)");
                        this.numFileBackupsSkipped++;
                    } else {                    
                        // See if the file needs to be backed up
                        if (!fileNeedsBackup(source, backup, false)) {
                            this.detailLogger.info(this.logPrefix + "Skipping file '" + source + "', unchanged from '" + backup + "'");
                            this.numFileBackupsSkipped++;
                        } else {
                            this.detailLogger.info(this.logPrefix + "Backing up file '" + source + "' to '" + backup + "'");
                                
                            // If a backup already exists, copy to the temp directory first.
                            File copyTo = backup;
                            // Same temp-name rule as for databases; if neither temp name can be
                            // cleared, this file is counted as failed and the loop moves on.
                            if (copyTo.exists()) {
                                copyTo = new File(this.tempDir, backup.getName());
                                if (copyTo.exists() && !copyTo.delete()) {
                                    copyTo = new File(this.tempDir, backup.getName() + ".TMP");
                                    if (copyTo.exists() && !copyTo.delete()) {
                                        logger.severe(this.logPrefix + "Cannot create temp file in " + this.tempDir + " for '" + source + "'");
                                        this.numFileBackupsFailed++;
                                        totallySuccessful = false;
                                        continue;
                                    }
                                }
                                this.detailLogger.info(this.logPrefix + "Using temp file '" + copyTo + "'");
                            }
    
                            if (!backupOneFile(source, copyTo, false))
                            {
                                this.numFileBackupsFailed++;
                                totallySuccessful = false;
                            } else {
                                // If the source disappeared before the copy, don't replace the backup
                                if (!copyTo.exists()) {
                                    this.detailLogger.info(this.logPrefix + "Skipping file '" + source + "', source removed before copy");
                                    this.numFileBackupsSkipped++;
                                } else {
                                    this.numFileBackupsSucceeded++;
                                    // When the copy went to a temp file, it is swapped in through
                                    // a ".OLD" rename the same way backupDatabase does it, and the
                                    // failure counter is bumped if either rename fails.
                                    if (backup != copyTo) {
                                        File oldBackup = new File(backupDir, backup.getName() + ".OLD");
                                        if (!backup.renameTo(oldBackup)) {
                                            logger.severe(this.logPrefix + "Cannot rename old backup copy '" + backup + "' to '" + oldBackup + "', latest copy remains in: '" + copyTo + "'");
                                            this.numFileBackupsFailed++;
                                            totallySuccessful = false;
                                        } else if (!copyTo.renameTo(backup)) {
                                            logger.severe(this.logPrefix + "Cannot rename new backup copy '" + copyTo + "' to '" + backup + "', latest copy remains in: '" + copyTo + "'");
                                            this.numFileBackupsFailed++;
                                            totallySuccessful = false;
                                        } else if (!oldBackup.delete()) {
                                            logger.warning(this.logPrefix + "Cannot delete old backup copy '" + oldBackup + "'");
                                        }
                                    }                                                                                              
                                }
                            }
                        }
                    }
                }
            }       
        }
        return totallySuccessful;
    }

    /**
     * @param   sourceMissingIsFatal     If true, fails when the source file does
     *                                   not exist. If false, does not fail in this
     *                                   case.
     */
    public boolean backupOneFile(File source, File backup, boolean sourceMissingIsFatal) {
        int[] statbuf = new int[7];
        LinuxNative ln = new LinuxNative();
        boolean success = true;
        
        // If the source of the file we're viewing is a symlink, try to
        // create a symbolic link pointing to the canonical path of the source
        int status = ln.lstat(source.getPath(), statbuf);
        if (status < 0) {
            logger.log(Level.WARNING, this.logPrefix + "Error retrieving file information.");
        }
        if (status != 0 || !LinuxNative.S_ISLNK(LinuxNative.st_mode(statbuf))) {
            FileCopier copier = new FileCopier(source, backup, sourceMissingIsFatal);
            copier.start();
            long inactive;
            // Each pass waits up to 60000 ms or until notified, then checks how long ago the
            // copier last recorded progress. Every 8192-byte chunk resets that clock, so a large
            // file can take any length of time as long as each chunk arrives within a minute.
            done: for (;;) {
                // finished is set and notified under the same lock, and is checked before and
                // after the wait, so a copy that ends just before the wait starts is not missed.
                synchronized (copier.finishedSemaphore) {
                    if (copier.finished) {
                        break done;
                    }
                    try {
                        copier.finishedSemaphore.wait(AllowableInactiveTime);
                    }
                    catch (InterruptedException ex) {
                    }
                    if (copier.finished) {
                        break done;
                    }
                }
                inactive = System.currentTimeMillis() - copier.lastActivityTime;
                if (inactive > AllowableInactiveTime) {
                    logger.severe(this.logPrefix + "ERROR: File copier inactive for " + inactive + "ms, terminating copy! [" + copier + "]");
                    try {
                        // Stopping the thread may leave the streams open and a partial file at the
                        // target.
                        copier.stop();
                    }
                    catch (SecurityException seEx) {
                        logger.log(Level.SEVERE, this.logPrefix + "Error stopping copier.", seEx);
                    }
                    logger.severe(this.logPrefix + ErrorBackingUp + "'" + source + "' to '" + backup + "' (timeout)");
                    return false;
                }
            }
            success = copier.success;
            return success;
        } 
        
        // If we're copying a symlink, and the backup file exists, delete the backup file
        if (backup.exists())
            backup.delete();
        
        // Create the symlink
        if (source.exists()) {
            try {            
                // The link points at the fully resolved absolute target, so a chain of links
                // becomes one link straight to the final target.
                int result = ln.symlink(source.getCanonicalPath(), backup.getAbsolutePath());
                if (result < 0)
                {
                    success = false;
                    logger.log(Level.WARNING, this.logPrefix + ErrorBackingUp + "Error creating symlink from '" + source + "' to '" + backup + "'");
                }
            } catch (Exception e) {
                // An exception here is only logged; success keeps its value.
                logger.log(Level.WARNING, this.logPrefix + "Error with the source symlink '" + source + "'", e);
            }
        } else {
            // exists follows the link, so a dangling link is logged and skipped while the method
            // still returns success.
            logger.log(Level.WARNING, this.logPrefix + "Ignoring broken symlink '" + source);
        }
        
        return success;
    }
    
    //************************************************************
    // Inner class to factor out file copying code.
    //************************************************************  
    class FileCopier extends Thread {
        public File source;
        public File backup;
        
        /**
         * Refreshed by every recordActivity call; the watchdog measures inactivity from this
         * value.
         */
        public long lastActivityTime;
        public String lastActivity;
        /**
         * Starts false and becomes true only at end of file, or when a missing source is allowed.
         */
        public boolean success;
        public boolean started;
        public boolean finished;
        public Object finishedSemaphore = new Object();
        
        private boolean sourceMissingIsFatal;
        
        public FileCopier(File source, File backup, boolean sourceMissingIsFatal) {
            super("FileCopier-" + source.getName());
            setDaemon(true);
            
            this.source = source;
            this.backup = backup;
            this.sourceMissingIsFatal = sourceMissingIsFatal;
            
            // Recording at construction gives the watchdog a starting time before the thread
            // begins running.
            recordActivity("Constructed.");
        }
        
        public String toString() {
            return super.toString() + " Started:" + started + " Finished:" + finished + " Last action: " + lastActivity;
        }
        
        private void recordActivity(String lastActivity) {
            this.lastActivity = lastActivity;
            this.lastActivityTime = System.currentTimeMillis();
        }
        
        /**
         * Opens input, then output, copies in 8192-byte chunks, closes both, and gives the backup
         * the source's modification time. Always ends by setting finished and notifying, even
         * after errors, so the waiting thread wakes.
         */
        public void run() {
            this.started = true;
            
            recordActivity("Running.");
            
            FileInputStream in = null;
            FileOutputStream out = null;
            long sourceLastModified = 0;

            // Open the file streams
            try {
                in = new FileInputStream(this.source);
                recordActivity("Created input stream.");
            } catch (Exception e) {
                // if source wasn't there and we aren't failing on a 
                // missing source then simply return
                if( !this.sourceMissingIsFatal && 
                     e instanceof FileNotFoundException )
                {
                    this.success = true;
                }
                else
                {
                    logger.log(Level.SEVERE, logPrefix + ErrorBackingUp + 
                               "'" + this.source + "' to '" + this.backup + "'", e);
                    this.success =  false;
                }
            }
            
            // The output file is only created once the input is open, so a missing source never
            // leaves an empty backup file behind.
            if (in != null) {
                try {
                    out = new FileOutputStream(this.backup);
                    recordActivity("Created output stream.");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, logPrefix + ErrorBackingUp + "'" + this.source + "' to '" +
                                             this.backup + "'", e);
                    this.success = false;
                }
            }
            
            // Actually copy the data 
            if (in != null && out != null) {
                // The timestamp is read before copying, so if the source changes during the copy
                // its later modification time makes fileNeedsBackup copy it again on the next run.
                sourceLastModified = this.source.lastModified();
                try {
                    byte[] buffer = new byte[8192];
                    long offset = 0;
                    int bytesRead;
                    // success becomes true only at end of file; an exception partway through
                    // leaves it false.
                    for (;;) {
                        bytesRead = in.read(buffer);
                        if (bytesRead == -1) {
                            this.success = true;
                            break;
                        }
                        if (bytesRead > 0) {
                            recordActivity("Read " + bytesRead + " bytes at offset " + offset + ".");
                            out.write(buffer, 0, bytesRead);
                            recordActivity("Wrote " + bytesRead + " bytes at offset " + offset + ".");
                            offset = offset + bytesRead;
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, logPrefix + ErrorBackingUp + "'" + this.source + "' to '" +
                               this.backup + "'", e);
                    this.success = false;
                }
                recordActivity("Done data copy.");                                 
            }
            
            // Close the file streams
            if (in != null) {
                try {
                    in.close();
                    recordActivity("Closed input stream.");
                } catch (IOException e) {
                    logger.log(Level.WARNING, logPrefix + ErrorBackingUp + "'" + this.source + "' to '" +
                               this.backup + "'", e);
                    recordActivity("Exception closing input stream.");
                }
            }
            if (out != null) {
                try {
                    out.close();
                    recordActivity("Closed output stream.");
                    try {
                        // The timestamp is set after close, once no more data will be written to
                        // the backup.
                        this.backup.setLastModified(sourceLastModified);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, logPrefix + ErrorBackingUp + "'" + this.source + "' to '" +
                                   this.backup + "'", e);
                        recordActivity("Exception setting last modified date output stream.");
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING, logPrefix + ErrorBackingUp + "'" + this.source + "' to '" +
                               this.backup + "'", e);
                    recordActivity("Exception closing output stream.");
                }
            }

            // The last recorded activity is "Done." even if a stream failed to close; success
            // alone tells the caller the outcome.
            recordActivity("Done.");
            synchronized (this.finishedSemaphore) {
                this.finished = true;           
                this.finishedSemaphore.notifyAll();
            }
        }
    }
    
    //************************************************************
    // Private methods
    //************************************************************
    
    private boolean fileNeedsBackup(File source, File backup, boolean isDominoDatabase) {
        if (!backup.exists())
            return true;
        
        if (!isDominoDatabase &&                  // For Domino databases, we check last modified date below
            (source.length() != backup.length()))
            return true;                                    
                
        if (source.lastModified() > backup.lastModified())
            return true;
                
        return false;
    }
    
    /**
     * Runs before the dbsToBackup filter, so a journal database is moved even when a database list
     * was given. Only files named MJ*.nsf whose design template is StdMailJournaling qualify, so
     * none without Domino (no db handle).
     * Returns true only when the move succeeded; the caller then counts the database as skipped.
     */
    private boolean mailJournalMoved(Database db, String dbRelativePath) {
        // The fixed destination directory must already exist, and an existing file of the same
        // name blocks the move. A purged copy is made in a local MJ-temp directory, which is not
        // the tempDir field. If purging fails, the original file is moved instead.
        Logger tempLogger = this.detailLogger;

        // Ensure that the file exists.
        File f = new File(this.notesDataDir, dbRelativePath);
        if (! f.exists())
            return false;
        String name = f.getName();
        // Look for a typical mail journalling filename
        if (name.startsWith("MJ") && name.endsWith(".nsf")) {
            // Ensure that it's an MJ (mail journalling) database.
            try {
                if (db == null || ! "StdMailJournaling".equals(db.getDesignTemplateName()))
                    return false;
            } catch (NotesException e) {
                return false;
            }
            tempLogger.info(this.logPrefix + "Mail Journalling database (" + dbRelativePath + ") identified.");
        } else {
            return false;
        }

        // Moving into an existing file would overwrite an earlier journal, so that case returns
        // false and the database goes on through the normal backup checks.
        File destDir = new File("/TWISTER/home/maillog/Files");
        if (!destDir.exists() || !destDir.isDirectory()) {
            tempLogger.info(this.logPrefix + "Mail Journalling database (" + dbRelativePath + ") not moved: ~maillog does not exist.");
            return false;
        }
        File destFile = new File(destDir, name);
        if (destFile.exists()) {
            tempLogger.warning(this.logPrefix + "Mail Journalling database (" + dbRelativePath + ") not moved: ~maillog/" + name + " already exists!");
            return false;
        }

        tempLogger.info(this.logPrefix + "Moving Mail Journalling database (" + dbRelativePath + ") to ~maillog...");

        // Purge the database and copy it to its destination.
        File tempDir = new File("/local/notesdata/MJ-temp");
        boolean movedOK = false;
        try {
            // Purge and copy the database to the temporary directory.
            File purgedDatabase = new File(tempDir, name);
            boolean purgedOK = false;
            if (tempDir.isDirectory() || tempDir.mkdirs()) {
                purgedOK = copyAndPurge(db, purgedDatabase);
            }
            if (! purgedOK) {
                // Failed to purge and copy: Move it unpurged.
                tempLogger.warning(this.logPrefix + "Mail Journalling database (" + dbRelativePath + ") not purged: Moving un-purged database.");
                // Moving the original unpurged means f no longer exists afterward, so the finally
                // block has no original to remove.
                purgedDatabase = f;
            }
            // Move the database to its destination.
            ExternalProcess ep = new ExternalProcess(new String[] { "mv", purgedDatabase.getAbsolutePath(), destFile.getAbsolutePath() });
            ep.setLogPrefix(this.logPrefix);
            ep.setOutputLogging(true, true);
            ep.setOutputLogger(logger);
            ep.run();
            if (ep.getExitStatus() == 0) {
                tempLogger.info(this.logPrefix + "Moved Mail Journalling database (" + dbRelativePath + ") to ~maillog.");
                movedOK = true;
            } else {
                tempLogger.warning(this.logPrefix + "Failed to move Mail Journalling database (" + dbRelativePath + ") to ~maillog!");
                movedOK = false;
            }
        } finally {
            // The original is removed only after a successful move, and only if it is still there,
            // which is the case when the purged copy was moved.
            if (movedOK && f.exists()) {
                // Delete the original.
                ExternalProcess ep = new ExternalProcess(new String[] { "rm", f.getAbsolutePath() });
                ep.setLogPrefix(this.logPrefix);
                ep.setOutputLogging(true, true);
                ep.setOutputLogger(logger);
                ep.run();
                if (ep.getExitStatus() == 0) {
                    tempLogger.info(this.logPrefix + "Removed original Mail Journalling database (" + dbRelativePath + ").");
                } else {
                    tempLogger.warning(this.logPrefix + "Failed to removed original Mail Journalling database (" + dbRelativePath + ")!");
                }
            }
            // rmdir succeeds only on an empty directory, so the temp directory stays in place
            // while a purged copy remains in it.
            if (tempDir.isDirectory()) {
                // Remove the temp directory.
                ExternalProcess ep = new ExternalProcess(new String[] { "rmdir", tempDir.getAbsolutePath() });
                ep.setLogPrefix(this.logPrefix);
                ep.setOutputLogging(true, true);
                ep.setOutputLogger(logger);
                ep.run();
            }
        }
        return movedOK;
    }

    /**
     * Creates the destination with createCopy, then copies every data note of the source through
     * UniqueEmailFilter. The result is whatever copyNotesInCollection returns. On a NotesException
     * a partly written destination file is deleted and false is returned. The collection and the
     * destination handle are recycled in every case.
     */
    private boolean copyAndPurge(Database srcDb, File destFile) {
        Database dstDb = null;
        NoteCollection nc = null;
        try {
            dstDb = srcDb.createCopy("", destFile.getAbsolutePath());
            nc = srcDb.createNoteCollection(false);
            nc.selectAllDataNotes(true);
            nc.buildCollection();
            return DominoUtils.copyNotesInCollection(srcDb, nc, dstDb, new UniqueEmailFilter());
        } catch (NotesException e) {
            this.detailLogger.warning(this.logPrefix + "Failed to copy and purge " + srcDb + " to " + destFile);
            if (destFile.exists())
                destFile.delete();
            return false;
        } finally {
            DominoUtils.safeRecycle(nc);
            DominoUtils.safeRecycle(dstDb);
        }
    }

    //************************************************************
    // Database copy filters
    //************************************************************
    private class UniqueEmailFilter implements ObjectFilter {
        /**
         * Keys of memos already copied; the initial capacity of 10000 only sizes the set, and it
         * is not a limit.
         */
        private HashSet idsSeen;
        
        UniqueEmailFilter() {
            this.idsSeen = new HashSet(10000);
        }
        
        /**
         * Only documents whose Form is "Memo" and that have a key are checked; a repeated key
         * returns null and every other document is returned unchanged, so the first copy of each
         * message is the one kept.
         */
        public Object filter(Object obj) {
            Document doc = (Document) obj;
            String form = getForm(doc);
            if ("Memo".equals(form)) {
                String messageID = getMessageID(doc);
                if (messageID != null) {
                    if (this.idsSeen.contains(messageID))
                        return null;
                    this.idsSeen.add(messageID);
                }
            }
            return doc;
        }
        
        private String getForm(Document doc) {
            try {
                return doc.getItemValueString("Form");
            } catch (NotesException e) {
                detailLogger.warning(logPrefix + "Error getting Form: " + e);
            }
            return null;
        }
        
        /**
         * Builds the key as the X_FoundationsMsgId value, ":", then the $MessageId values joined
         * by Convert; for example "abc" with no $MessageId gives "abc:". It returns null when the
         * first item is missing, has a type other than 1282, or a NotesException occurs, and such
         * documents are never treated as duplicates.
         */
        private String getMessageID(Document doc) {
            Item foundationsMsgIdItem = null;
            Item rfc822MsgIdItem = null;
            
            try {
                foundationsMsgIdItem = doc.getFirstItem ("X_FoundationsMsgId");
                if (foundationsMsgIdItem == null || foundationsMsgIdItem.getType() != 1282)
                    return null;
                
                String foundationsMsgId = foundationsMsgIdItem.getValueString();
                String rfc822MsgId = "";
                
                rfc822MsgIdItem = doc.getFirstItem ("$MessageId");
                if (rfc822MsgIdItem != null && rfc822MsgIdItem.getType() == 1282)
                    rfc822MsgId = Convert.vectorToString(rfc822MsgIdItem.getValues());
                
                return foundationsMsgId + ":" + rfc822MsgId;
            } catch (NotesException e) {
                detailLogger.warning(logPrefix + "Error getting message ID: " + e);
            } finally {
                // Both items are recycled whether or not they were found; safeRecycle is given
                // null when an item was absent.
                DominoUtils.safeRecycle(rfc822MsgIdItem);
                DominoUtils.safeRecycle(foundationsMsgIdItem);
            }
            return null;
        }
    }
}
