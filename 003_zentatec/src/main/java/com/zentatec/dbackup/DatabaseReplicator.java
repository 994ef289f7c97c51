/*
 * Backs up one database by checking an existing incoming replica against the source database,
 * copying it to the outgoing path and replicating the copy. execute runs replicateInternal and
 * then always runs cleanup, which releases both Domino handles and deletes the outgoing file when
 * the result is -1. Each failed check returns -1 at once, and only a successful replicate call
 * gives 0. Every log line starts with the prefix that setupLogging stores.
 */
package com.zentatec.dbackup;

import com.zentatec.domino.DominoUtils;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * Backs up a database through the Domino/Notes replication mechanism.
 * 
 * The incoming replica must have the same replica ID as the source
 * database; it is copied to the outgoing replica, which is then replicated.
 */
public class DatabaseReplicator extends DatabaseBackup {
  private static Logger logger                 = Logger.getLogger("com.zentatec.dbackup.DatabaseReplicator");
  private Logger detailLogger          = Logger.getLogger("com.zentatec.dbackup.DatabaseReplicator.detail");
  /**
   * Static, so it is shared by all instances: the backup file handler is attached once per JVM,
   * and later calls with a different handler attach nothing.
   */
  private static boolean loggerSetupDone = false;

  private String logPrefix;
  private Database inDB = null;
  private Database outDB = null;

  @Override
  public String nameForLog(boolean capitalizeIt) {
    if (capitalizeIt) {
      return "Replication";
    } else {
      return "replication";
    }
  }

  protected void setupLogging(String logPrefix, FileHandler backupFileHandler) {
    this.logPrefix = logPrefix + "Replicate: ";

    if ((!loggerSetupDone) && (backupFileHandler != null)) {
      loggerSetupDone = true;

      // Detail records go only to the backup file handler and do not reach the parent loggers.
      detailLogger.setUseParentHandlers(false);
      detailLogger.addHandler(backupFileHandler);
      logger.addHandler(backupFileHandler);
    }
  }

  public int execute() {
    // Starts at -1 so that an exception thrown by replicateInternal still makes cleanup delete the
    // outgoing replica.
    int result = -1;

    try {
      result = replicateInternal();
    } catch (Exception e) {
      detailLogger.log(Level.SEVERE, logPrefix + "Exception", e);
    }

    cleanup(result);

    return result;
  }

  private int replicateInternal() throws NotesException {
    if (!replicaIn.exists()) {
      detailLogger.info(logPrefix + replicaIn + " does not exist.");
      return -1;
    }

    inDB = notesdataBackup.openDatabase(replicaIn.getAbsolutePath());

    if (inDB == null) {
      detailLogger.info(logPrefix + replicaIn + " cannot be opened.");
      return -1;
    }

    try {
      if (!srcDB.getReplicaID().equals(inDB.getReplicaID())) {
        detailLogger.info(logPrefix + "Replica ID mismatch: source=" + srcDB.getReplicaID()
                          + " replica=" + inDB.getReplicaID());
        return -1;
      }
    } catch (NotesException e) {
      detailLogger.log(Level.WARNING, logPrefix + "Error checking replica ID's", e);
      return -1;
    }

    // The incoming handle is released and cleared before the file copy, so cleanup does not
    // recycle it a second time.
    DominoUtils.safeRecycle(inDB);
    inDB = null;

    if (!copyFile(detailLogger, logPrefix, replicaIn, replicaOut)) {
      return -1; // Copy failed.
    }

    outDB = notesdataBackup.openDatabase(replicaOut.getAbsolutePath());
    if (outDB == null) {
      detailLogger.info(logPrefix + replicaOut + " cannot be opened.");
      return -1;
    }

    try {
      // The boolean from replicate decides the result: true gives 0, false gives -1.
      if (outDB.replicate(null)) {
        detailLogger.info(logPrefix + "'" + dbRelativePath + "', OK replication "
                          + "with existing backup database '" + replicaOut + "'");
        return 0;
      } else {
        detailLogger.info(logPrefix + "'" + dbRelativePath + "', failed replication "
                          + "with existing backup database '" + replicaOut + "'");
        return -1;
      }
    } catch (NotesException e) {
      logger.log(Level.WARNING, logPrefix + "'" + dbRelativePath + "', replication "
                 + "failed with backup database '" + replicaOut + "'");
      return -1;
    }
  }

  private void cleanup(int result) {
    DominoUtils.safeRecycle(inDB);
    inDB = null;

    DominoUtils.safeRecycle(outDB);
    outDB = null;

    // Any result other than -1 keeps the outgoing replica.
    if (result == -1) { // Bad backup, delete it.
      replicaOut.delete();
    }
  }
}
