/*
 * Runs a Domino data-directory backup from the command line. main parses switches into static
 * flags, chooses the database backup method and, with -useSubProcs, builds arguments for
 * sub-processes; then it constructs an instance and calls dominoBackup. dominoBackup prepares the
 * base and current backup directories. If a password was given or -nodbs is set, it runs doBackup
 * straight away. Otherwise it waits for UniConf to supply the root password and runs doBackup on a
 * daemon thread. doBackup checks that source and destination are disjoint, expires old backups
 * unless -noexpire is set, and hands the work to NotesdataBackup through performBackup. Every
 * normal path ends in exitProgram, which calls System.exit.
 */
package com.zentatec.dbackup;

import com.zentatec.args.ArgDesc;
import com.zentatec.args.ProgramArgs;
import com.zentatec.domino.DominoTeamNames;
import com.zentatec.domino.DominoThreadManager;
import com.zentatec.logging.SingleLineFormatter;
import com.zentatec.logging.StdoutHandler;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.uniconf.UniConfKeyCacheAdapter;
import com.zentatec.uniconf.UniConfPasswordDecoder;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DominoBackup {
  /**
   * In the main process createBackupDir adds the detail file handler to this logger, so later
   * messages also go to the backup log.
   */
  private static Logger logger = Logger.getLogger("com.zentatec.dbackup.DominoBackup");
  /**
   * Stays null in sub-processes or when the log file cannot be created; it is passed to
   * NotesdataBackup and closed by exitProgram.
   */
  private FileHandler backupFileHandler;

  private static final String logPrefixMain = "DominoBackup: ";
  private static final String logPrefixSub  = "DominoBackup(sub): ";

  private final String logPrefix;

  private static final String myID = "Domino Backup Manager";

  public static final String defaultIgnoreFile = "/home/" + DominoTeamNames.getBackupTeam() + "/suppressBackupErrorFiles";

  private static final String defaultNotesDataDir   = "/local/notesdata";

  private File notesDataDir = null;

  public static final String defaultBaseBackupDir = "/home/" + DominoTeamNames.getBackupTeam() + "/notesdata";

  private File baseBackupDir = null;

  private static final String defaultTempBackupDir    = "/home/" + DominoTeamNames.getBackupTeam() + "/temp";

  private File tempBackupDir = null;

  /**
   * Database names collected from repeated -db options; this is a raw Vector.
   */
  private final Vector dbsToBackup;

  public static final String singleCopyBackupDir  = "backup";
  /**
   * Contains "1" for a fully successful backup and "0" otherwise; performBackup writes it in the
   * main process and backupIsGood reads it.
   */
  public static final String backupStatusFile     = ".backup-status";

  /**
   * Holds the readable date and the epoch milliseconds of the last main-process run, written by
   * performBackup.
   */
  private static final String lastBackupFile        = "last-backup";
  public static final String lastBackupLogFile    = "last-backup-logfile";

  private static final String cfg_users_root = "cfg/users/root";

  /**
   * Keys the UniConf adapter in dominoBackup waits for before it calls allKeysAvailable.
   */
  private static final String[] backupRequiredKeys = {cfg_users_root};

  private String adminUsername;

  private String adminPassword;

  /**
   * Reads the static isSubProc flag, so main must set the flags before it constructs the object.
   */
  public DominoBackup(String adminUsername, String adminPassword,
                      File notesDataDir, File baseBackupDir, File tempBackupDir,
                      Vector dbsToBackup, int dbBackupMethod) {
    this.adminUsername   = adminUsername;
    this.adminPassword = adminPassword;
    this.notesDataDir    = notesDataDir;
    this.baseBackupDir     = baseBackupDir;
    this.tempBackupDir     = tempBackupDir;
    this.dbsToBackup   = dbsToBackup;

    this.dbBackupMethod  = dbBackupMethod;

    if (isSubProc) {
      logPrefix = logPrefixSub;
    } else {
      logPrefix = logPrefixMain;
    }
  }

  /**
   * A missing status file counts as bad, and so does any content other than exactly "1"; "0" is
   * passed as the fallback value.
   */
  private boolean backupIsGood(File backupDir) {
    File statusFile = new File(backupDir, backupStatusFile);
    if (!statusFile.exists()) {
      return false;
    }

    return FileUtils.readSingleLineFromFile(statusFile, "0").equals("1");
  }

  /**
   * Expires old backups, as appropriate.
   * <p>
   * Backups are walked from newest to oldest.  The most recent good
   * backup is kept and every backup older than it is deleted.  Bad
   * backups found after the most recent backup are deleted until a
   * good one is found.
   *
   * @param backupDir The directory in which the current backup will go;
   *                  it is left alone.
   * @return <code>true</code> always.
   */
  protected boolean expireOldBackups(File backupDir) {
    // The states drive the second pass: INIT until the newest candidate is judged, DELETE_OLDER
    // once a good backup has been seen, and RECENT_BROKEN while only bad ones have been seen.
    final int EXPIRY_STATE_INIT         = 0;
    final int EXPIRY_STATE_DELETE_OLDER = 1;
    final int EXPIRY_STATE_RECENT_BROKEN = 2;

    int state = EXPIRY_STATE_INIT;

    // Relies on dominoBackup having already checked that baseBackupDir exists and is a directory.
    File[] fileList = baseBackupDir.listFiles();

    // The first pass looks only at the single-copy "backup" directory. In multi-copy mode it is
    // renamed to a dated name taken from its modification time, so it joins the dated expiry.
    // Otherwise, if it is good, the state starts at DELETE_OLDER and the second pass deletes every
    // dated directory.
    for (int i = fileList.length - 1; i >= 0; i--) {
      if (fileList[i].isDirectory()) {
        if (fileList[i].getName().equals(singleCopyBackupDir)) {
          if (oldStyleMultiCopyBackups) {
            File datedName = new File(baseBackupDir, getDatedDirName(fileList[i].lastModified()));
            // If the rename fails the entry keeps the name "backup", and the second pass then
            // skips it.
            if (fileList[i].renameTo(datedName)) {
              fileList[i] = datedName;
            }
          } else {
            if (backupIsGood(fileList[i])) {
              state = EXPIRY_STATE_DELETE_OLDER;
            }
          }
        }
      }
    }

    // All entries share one parent, so this sorts by name; dated names in the yyyyMMdd-HHmmss form
    // then sort oldest first, and the loop below walks from newest to oldest.
    Arrays.sort(fileList);

    for (int i = fileList.length - 1; i >= 0; i--) {
      if (fileList[i].isDirectory()
          && (!fileList[i].getName().equals(singleCopyBackupDir)) // not in the old single-copy style
          && (!fileList[i].getName().equals(backupDir.getName()))) { // don't even look at the one we're going to write into
        // Example with dated directories A (oldest, good), B (bad) and C (newest, bad): C moves
        // INIT to RECENT_BROKEN, B is deleted, and A moves the state to DELETE_OLDER and is kept.
        // With C good, both B and A are deleted.
        switch (state) {
        case EXPIRY_STATE_INIT:
          if (backupIsGood(fileList[i])) {
            logger.info(logPrefix + "Backup '" + fileList[i] + "' is good.");
            state = EXPIRY_STATE_DELETE_OLDER;
          } else {
            logger.info(logPrefix + "Backup '" + fileList[i] + "' is bad.");
            state = EXPIRY_STATE_RECENT_BROKEN;
          }
          break;

        case EXPIRY_STATE_DELETE_OLDER:
          logger.info(logPrefix + "Deleting old backup '" + fileList[i] + "'.");
          FileUtils.deleteFile(fileList[i]);
          break;

        case EXPIRY_STATE_RECENT_BROKEN:
          if (backupIsGood(fileList[i])) {
            logger.info(logPrefix + "Backup '" + fileList[i] + "' is good.");
            state = EXPIRY_STATE_DELETE_OLDER;
          } else {
            logger.info(logPrefix + "Backup '" + fileList[i] + "' is bad. Deleting.");
            FileUtils.deleteFile(fileList[i]);
          }
          break;
        }
      }
    }

    return true;
  }

  /**
   * Creates the directory the current backup will go into (dated for
   * multi-copy backups) and, in the main process, sets up the detail log.
   *
   * @return The backup directory, or <code>null</code> on failure.
   */
  protected File createBackupDir() {
    File backupDir = null;

    // Multi-copy mode takes a new dated directory named from the current time; single-copy mode
    // reuses the fixed "backup" directory on every run.
    if (oldStyleMultiCopyBackups) {
      backupDir = new File(baseBackupDir, getDatedDirName(System.currentTimeMillis()));
    } else {
      backupDir = new File(baseBackupDir, singleCopyBackupDir);
    }

    // The result of mkdirs is ignored; the checks below cover both a directory that already
    // existed and a failed creation.
    backupDir.mkdirs();

    if (!backupDir.exists()) {
      logger.severe(logPrefix + "Failed to create path to backup dir '" + backupDir + "'");
      return null;
    }

    if (!backupDir.isDirectory()) {
      logger.severe(logPrefix + "Backup dir '" + backupDir + "' exists, but is not a directory");
      return null;
    }

    if (!isSubProc) {
      // Only the main process keeps the backup log.

      deleteOldBackupLogs(backupDir);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
      String backupLogFilename = BackupLogFilePrefix + sdf.format(new Date()) + BackupLogFileSuffix;
      backupLogFile = new File(backupDir, backupLogFilename);
      try {
        // If this throws, backupFileHandler stays null and output goes only to the existing
        // handlers.
        backupFileHandler = new FileHandler(backupLogFile.getPath());
        backupFileHandler.setFormatter(new SingleLineFormatter());
        logger.addHandler(backupFileHandler);
        logger.info(logPrefix + "Detailed logging in: " + backupLogFile);
      } catch (Exception e) {
        logger.warning(logPrefix + "Can't create detail log file '" + backupLogFile + "', output to syslog only.");
      }

      // The log path is recorded even when the handler could not be created.
      FileUtils.writeSingleLineToFile(new File(baseBackupDir, lastBackupLogFile),
                                    backupLogFile.getAbsolutePath());
    }

    return backupDir;
  }

  public static final String BackupLogFilePrefix = "BackupLog_";
  public static final String BackupLogFileSuffix = ".txt";

  private File backupLogFile;

  private static final int MaxOldBackupLogsToKeep = 10;

  /**
   * Picks files with the log prefix and suffix, sorts them oldest first by modification time and
   * deletes all but the newest ten. With 13 logs, indices 0 to 2 are deleted; with ten or fewer,
   * the loop bound is zero or negative and nothing is deleted.
   */
  private void deleteOldBackupLogs(File backupDir) {
    File[] allBackupLogs = backupDir.listFiles(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.startsWith(BackupLogFilePrefix) && name.endsWith(BackupLogFileSuffix);
        }
      });
    Arrays.sort(allBackupLogs, new Comparator() {
        public int compare(Object o1, Object o2) {
          File f1 = (File) o1;
          File f2 = (File) o2;

          if (f1.lastModified() < f2.lastModified()) {
            return -1;
          } else if (f1.lastModified() > f2.lastModified()) {
            return 1;
          } else {
            return 0;
          }
        }

        public boolean equals(Object obj) {
          return ((obj == this) ? true : false);
        }
      });

    for (int i = 0; i < allBackupLogs.length - MaxOldBackupLogsToKeep; i++) {
      allBackupLogs[i].delete();
      logger.info(logPrefix + "Deleted old backup log: " + allBackupLogs[i]);
    }
  }

  /**
   * Builds a yyyyMMdd-HHmmss name. The year is appended as a plain int and the other fields are
   * padded to two digits. One is added to the month because Calendar months start at zero: month
   * index 2 becomes "03", and hour 9 becomes "09".
   */
  private String getDatedDirName(long time) {
    NumberFormat nf = NumberFormat.getInstance();
    Calendar cal = Calendar.getInstance();

    cal.setTimeInMillis(time);

    nf.setMinimumIntegerDigits(2);
    String dateString = cal.get(Calendar.YEAR)         + nf.format(cal.get(Calendar.MONTH) + 1)
                        + nf.format(cal.get(Calendar.DATE))       + "-"
                        + nf.format(cal.get(Calendar.HOUR_OF_DAY))    + nf.format(cal.get(Calendar.MINUTE))
                        + nf.format(cal.get(Calendar.SECOND));

    return dateString;
  }

  /**
   * Returns -1 for a null directory or any Throwable. The main process returns 0 or -1 according
   * to NotesdataBackup's overall result. A sub-process returns -1 if any database failed, 1 if any
   * was skipped, and 0 otherwise.
   */
  protected int performBackup(File backupDir) {
    if (backupDir == null) {
      return -1;
    }

    NotesdataBackup nb = new NotesdataBackup(logPrefix, backupFileHandler, adminUsername, adminPassword, notesDataDir,
                                             backupDir, tempBackupDir, dbsToBackup,
                                             noDatabaseBackups, noFileBackups, noDeadFileDeletions,
                                             noDomino, dbBackupMethod, useSubProcs, isSubProc, subProcArgs);

        nb.setIgnoreFile(ignoreFile);

        boolean totallySuccessful = false;
        try {
            // Throwable is caught so that errors such as OutOfMemoryError also end in -1; the
            // printing and the logging each have their own guard, so a failure in one still
            // reaches the return.
            totallySuccessful = nb.performBackup();
        } catch (Throwable t) {
            try {
                if (t instanceof OutOfMemoryError) {
                    System.out.println("DominoBackup: ** OUT OF MEMORY ERROR **");
                }

                System.out.print("DominoBackup: ");
                System.out.println(t.getMessage());
        } catch (Throwable t2) {}
        try {
              logger.log(Level.SEVERE, "Exception during backup", t);
        } catch (Throwable t2) {}
        return -1;
      }

    // The status file goes into the current backup directory, where expireOldBackups judges it on
    // later runs.
    if (!isSubProc) { // Only the main process records the backup status.
      FileUtils.writeSingleLineToFile(new File(backupDir, backupStatusFile),
                                    totallySuccessful ? "1" : "0");

      // The vector holds the readable date first and then the same moment in epoch milliseconds.
      Vector v = new Vector();
      Date now = new Date();
      v.add(now.toString());
      v.add(Long.toString(now.getTime()));

      FileUtils.writeVectorToFile(new File(baseBackupDir, lastBackupFile), v);

      return totallySuccessful ? 0 : -1;
      }

      if (nb.getNumDatabaseBackupsFailed() > 0) {
               return -1;
         } else if (nb.getNumDatabaseBackupsSkipped() > 0) {
             return 1; // Special code to indicate we skipped one or more databases.
         } else {
               return 0;
         }
  }

  private final int dbBackupMethod; /* 0=replicate, 1=synchronize, 2=copy, 3=nsfcopy */

  public void dominoBackup() {
    logger.info(logPrefix + myID + " (lanark-7455)");

    logger.info(logPrefix + "Database backup method: "
                + ((dbBackupMethod == NotesdataBackup.MethodReplicate) ? "Replicate" : "")
                + ((dbBackupMethod == NotesdataBackup.MethodSynchronize) ? "Synchronize" : "")
                + ((dbBackupMethod == NotesdataBackup.MethodNSFCopy) ? "NSFCopy" : "")
                + ((dbBackupMethod == NotesdataBackup.MethodCopy) ? "Copy" : ""));

    // exitProgram ends the JVM, so the steps below are reached only when each check passes.
    baseBackupDir.mkdirs();
    if (!baseBackupDir.exists()) {
      logger.severe(logPrefix + "Failed to create path to '" + baseBackupDir + "'");
      exitProgram(-1);
    }

    if (!baseBackupDir.isDirectory()) {
      logger.severe(logPrefix + "'" + baseBackupDir + "' exists, but is not a directory, "
                 + "cannot be used for backup");
      exitProgram(-1);
    }

    final File backupDir = createBackupDir();
    if (backupDir == null) {
      logger.severe(logPrefix + "Failed to create backup directory");
      exitProgram(-1);
    }

    // With a password on the command line, or with -nodbs, no UniConf lookup is made, and
    // doBackup's result becomes the exit code.
    if ((adminPassword != null) || (noDatabaseBackups)) {
      exitProgram(doBackup(backupDir));
    }

    UniConfClient client = new UniConfClient(logPrefix);
    if (!client.connect("")) {
      exitProgram(-1);
    }

    // When every required key is present, the root password is decoded into the field and the
    // backup runs on its own thread. That thread must be initialised for Domino first and is
    // terminated before the program exits with doBackup's result.
    client.addUniConfEventListener(new UniConfKeyCacheAdapter() {
        public String[] getRequiredKeys() {
          return backupRequiredKeys;
        }

        public void allKeysAvailable() {
          DominoBackup.this.adminPassword = UniConfPasswordDecoder.decodePassword(getKeyValue(cfg_users_root));

          Thread backupThread = new Thread("BackupMain") {
              public void run() {
                if (!DominoThreadManager.sinitThread("DominoBackup"))
                {
                    logger.severe("Failed to initialize Thread! Exiting!");
                    exitProgram(-1);
                }

                int result = doBackup(backupDir);

                DominoThreadManager.stermThread("DominoBackup", true);

                exitProgram(result);
              }
            };
          // The main thread loops forever below, so the process ends only through exitProgram's
          // System.exit on this thread or on an earlier failure.
          backupThread.setDaemon(true);
          backupThread.start();
        }
      });

    // Keeps the main thread alive while UniConf delivers keys; interruptions are swallowed and the
    // sleep starts again.
    while (true) {
      try {
        Thread.sleep(Long.MAX_VALUE);
      } catch (java.lang.Exception ignore) {}
    }
  }

  private int doBackup(File backupDir) {
    String src = notesDataDir.getAbsolutePath();
    String dst = baseBackupDir.getAbsolutePath();

    // Compares absolute path strings: a source of /local/notesdata with a destination of
    // /local/notesdata/bak is refused because the destination starts with the source.
    if (src.startsWith(dst) || dst.startsWith(src)) {
      logger.severe(logPrefix + "Source (" + src + ") and destination (" + dst
                 + ") of backup must be disjoint directories!  Backup not possible!");
      return -1;
    }

    // -noexpire short-circuits and skips expiry. expireOldBackups always returns true, so
    // performBackup is reached either way.
    if (noExpire || expireOldBackups(backupDir)) {
      return performBackup(backupDir);
    }

    return -1;
  }

  private void exitProgram(int exitCode) {
    try {
      // 0 is success. 1, which only performBackup in a sub-process returns, is also counted as
      // success there; every other code is logged as a failure.
      if ((exitCode == 0) || (isSubProc && (exitCode == 1))) {
        logger.info(logPrefix + "Backup successful.");
      } else {
          logger.severe(logPrefix + "Backup failed. (" + exitCode + ")");
        }
    } catch (Throwable t) {}

    try {
      if (backupFileHandler != null) {
        // Closed before exit so that buffered detail log output is written; each step is guarded
        // so that a logging failure cannot prevent System.exit.
        backupFileHandler.close();
      }
    } catch (Throwable t) {}

    System.exit(exitCode);
  }

  /**
   * Copies the parsed arguments, removes -useSubProcs and every -db, and adds -isSubProc -noexpire
   * -nofiles -nodead. The result is the Java launch vector for this class from
   * ExternalProcess.createJavaArgs, with those arguments appended.
   */
  private static Vector buldSubProcArgs(ProgramArgs pArgs) {
    ProgramArgs spArgs =(ProgramArgs) pArgs.clone();

    spArgs.removeSwitch("-useSubProcs");
    spArgs.addArgs("-isSubProc -noexpire -nofiles -nodead"); // Sub-processes only back up databases.
    spArgs.removeArg("-db");
    String[] clonedArgs = spArgs.getArgsArray();

    Vector args = ExternalProcess.createJavaArgs(DominoBackup.class, null, null);

    for (int i = 0; i < clonedArgs.length; i++) {
      args.add(clonedArgs[i]);
    }

    return args;
  }

  /**
   * Static flags set by main before any instance exists; the constructor and the instance methods
   * read them.
   */
  private static boolean noExpire             = false;
  private static boolean noDatabaseBackups    = false;
  private static boolean noFileBackups        = false;
  private static boolean noDeadFileDeletions  = false;
  private static boolean noDomino             = false;
  private static boolean oldStyleMultiCopyBackups = false;

  private static boolean useSubProcs = false;
  private static boolean isSubProc   = false;

  private static Vector subProcArgs = null; // Args provided for sub-processes.

  private static String ignoreFile  = null;

  private static void usage() {
    System.out.println("");
    System.out.println(myID + " (lanark-7455)");
    System.out.println("");
    System.out.println("Command-line Options:");
    System.out.println("");
    System.out.println("  -noexpire      Don't expire (remove) any old backups");
    System.out.println("  -nodbs         Don't backup Domino databases (.nsf, .ntf files)");
    System.out.println("  -nofiles       Don't backup non-database files in Domino data directory");
    System.out.println("  -nodead        Don't do dead file deletions in backup directory");
    System.out.println("  -nodomino      Don't use Domino to do database backups (forces -method:copy)");
    System.out.println("  -multi         Do old-style 'multi-copy' backups");
    System.out.println("  -user <user>   Use this as the admin username   (default 'root')");
    System.out.println("  -pw <password> Use this as the admin password   (else obtain from UniConf)");
    System.out.println("  -src <dir>     Use this as the source directory (default " + defaultNotesDataDir + ")");
    System.out.println("  -dst <dir>     Use this as the backup directory (default " + defaultBaseBackupDir + ")");
    System.out.println("  -tmp <dir>     Use this as the temp   directory (default " + defaultTempBackupDir + ")");
     System.out.println("  -db  <database filename>  If provided, only the named database is considered for backup.");
    System.out.println("                            NOTE: Multiple -db/name pairs can be provided.");
    System.out.println("  -method:<method>  Database backup method, <method> = replicate (default), synchronize, or copy.");
    System.out.println("                            NOTE: Methods can be abbreviated, e.g. rep, sync, co");
    System.out.println("  -useSubProcs   Use sub-processes to backup Domino databases");
    System.out.println("  -noUseSubProcs Do NOT use sub-processes to backup Domino databases");
    System.out.println("  -isSubProc     This is a sub-process; it will only backup the databases specified by -db");
    System.out.println("  -ignoreFile    Suppress backup error file which lists the file names for which a backup fialure can be ignored.");
    System.out.println("");
  }

  /**
   * main queries the options by these exact strings.
   */
  private static final ArgDesc argDescs[] = {
    new ArgDesc("-noexpire",     2),
    new ArgDesc("-nodbs",        2),
    new ArgDesc("-nofiles",      2),
    new ArgDesc("-nodead",       2),
    new ArgDesc("-nodomino",     2),
    new ArgDesc("-multi",        2),
    new ArgDesc("-useSubProcs",  2),
    new ArgDesc("-noUseSubProcs",2),
    new ArgDesc("-isSubProc",    2),
    new ArgDesc("-user",         4),
    new ArgDesc("-pw",           4),
    new ArgDesc("-src",          4),
    new ArgDesc("-dst",          4),
    new ArgDesc("-tmp",          4),
    new ArgDesc("-db",           4),
    new ArgDesc("-method:",      8),
    new ArgDesc("-ignorefile",   4),
  };

  private static ProgramArgs getProgramArgs(String[] args) {
    // The anonymous subclass routes ProgramArgs' usage callback to the static usage text.
    ProgramArgs pArgs = new ProgramArgs(args, argDescs) {
        public void usage() {
          DominoBackup.usage();
        }
      };

    return pArgs;
  }

  public static void main(String args[]) {
    StdoutHandler.modifyRootLogger();

    ProgramArgs pArgs = getProgramArgs(args);
    if (!pArgs.parsedOK()) {
      usage();
      System.exit(1);
    }
    noExpire              = pArgs.getSwitch("-noexpire");
    noDatabaseBackups     = pArgs.getSwitch("-nodbs");
    noFileBackups         = pArgs.getSwitch("-nofiles");
    noDeadFileDeletions   = pArgs.getSwitch("-nodead");
    noDomino              = pArgs.getSwitch("-nodomino");
    oldStyleMultiCopyBackups= pArgs.getSwitch("-multi");
    ignoreFile            = pArgs.getArg("-ignorefile", defaultIgnoreFile);

    // -noUseSubProcs is checked after -useSubProcs, so it wins when both are given, and -isSubProc
    // turns sub-processes off last of all.
    if (pArgs.getSwitch("-useSubProcs")) {
      useSubProcs = true;
    }

    if (pArgs.getSwitch("-noUseSubProcs")) {
      useSubProcs = false;
    }
    if (pArgs.getSwitch("-isSubProc")) {
      isSubProc = true;
      useSubProcs = false;  // Sub processes cannot themselves spawn further sub-processes.
    }

    String username = pArgs.getArg("-user", "root");
    String password = pArgs.getArg("-pw");
    File notesDataDir = new File(pArgs.getArg("-src", defaultNotesDataDir));
    File baseBackupDir  = new File(pArgs.getArg("-dst", defaultBaseBackupDir));
    File tempBackupDir  = new File(pArgs.getArg("-tmp", defaultTempBackupDir));
    Vector dbsToBackup = pArgs.getArgVector("-db");
    // The value is matched as a prefix of each method name, in the order replicate, synchronize,
    // copy, nsfcopy. So "rep" selects replicate, "c" selects copy because copy is tested before
    // nsfcopy, and "n" selects nsfcopy; with no option the default "nsfcopy" is used.
    String methodArg = pArgs.getArg("-method:", "nsfcopy").toLowerCase();
    int method = NotesdataBackup.MethodReplicate;
    if ("replicate".startsWith(methodArg))
      method = NotesdataBackup.MethodReplicate;
    else if ("synchronize".startsWith(methodArg))
      method = NotesdataBackup.MethodSynchronize;
    else if ("copy".startsWith(methodArg))
      method = NotesdataBackup.MethodCopy;
    else if ("nsfcopy".startsWith(methodArg))
      method = NotesdataBackup.MethodNSFCopy;
    else {
      System.out.println("Unknown method: " + methodArg);
      usage();
      System.exit(1);
    }
    // -nodomino overrides any chosen method with a plain copy.
    if (noDomino)
      method = NotesdataBackup.MethodCopy;

    if (useSubProcs) {
      subProcArgs = buldSubProcArgs(pArgs);
    }

    DominoBackup dbm = new DominoBackup(username, password, notesDataDir,
                                        baseBackupDir, tempBackupDir,
                                        dbsToBackup, method);
    // Does not return normally: each path ends in exitProgram or in the endless sleep loop.
    dbm.dominoBackup();
  }
}
