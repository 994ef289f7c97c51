package dev.zentatec.dbackup;

import com.zentatec.dbackup.DatabaseBackup;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Backs up a database by copying its file, without Domino (method "copy", also forced by
 * -nodomino). A backup that is not older than the database is left as it is.
 */
public class DatabaseCopier extends DatabaseBackup {

	private static Logger logger = Logger.getLogger("dev.zentatec.dbackup.DatabaseCopier");
	private Logger detailLogger = Logger.getLogger("dev.zentatec.dbackup.DatabaseCopier.detail");
	/**
	 * Shared by all instances, so the backup file handler is attached only once.
	 */
	private static boolean loggerSetupDone = false;
	private String logPrefix;

	@Override
	public String nameForLog(boolean capitalizeIt) {
		return capitalizeIt ? "Copy" : "copy";
	}

	@Override
	protected void setupLogging(String logPrefix, FileHandler backupFileHandler) {
		this.logPrefix = logPrefix + "Copy: ";
		if (!loggerSetupDone && backupFileHandler != null) {
			loggerSetupDone = true;
			// Detail records go only to the backup file handler, not to the parent loggers.
			detailLogger.setUseParentHandlers(false);
			detailLogger.addHandler(backupFileHandler);
			logger.addHandler(backupFileHandler);
		}
	}

	@Override
	public int execute() {
		int result = BackupNotPossible;

		try {
			result = copyInternal();
		}
		catch (Exception e) {
			detailLogger.log(Level.SEVERE, logPrefix + "Exception", e);
		}
		// A failed copy leaves no partial file behind.
		if (result == BackupNotPossible && replicaOut != replicaIn) {
			replicaOut.delete();
		}
		return result;
	}

	private int copyInternal() {
		if (!srcDBFile.exists()) {
			detailLogger.info(logPrefix + srcDBFile + " does not exist.");
			return BackupNotPossible;
		}
		// replicaIn is the existing backup; it is kept when the database was not changed since.
		if (replicaIn.exists() && srcDBFile.lastModified() <= replicaIn.lastModified()) {
			detailLogger.info(logPrefix + "'" + dbRelativePath + "' is unchanged since its backup '" + replicaIn + "'");
			return BackupNotNecessary;
		}
		if (!copyFile(detailLogger, logPrefix, srcDBFile, replicaOut)) {
			return BackupNotPossible;
		}
		logger.info(logPrefix + "Copied '" + dbRelativePath + "' to '" + replicaOut + "'");
		return BackupSuccessful;
	}

}
