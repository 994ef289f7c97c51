package com.zentatec.dbackup;

import com.zentatec.utils.Convert;
import com.zentatec.utils.Stopwatch;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;

/**
 * This abstract class is the base class for all database backup objects.
 * It needs a corresponding concrete implementation.
 */
public abstract class DatabaseBackup {

	private static Logger logger = Logger.getLogger("com.zentatec.dbackup.DatabaseBackup");
	
	/**
	 * This is the NotesdataBackup object for use by the DatabaseBackup objects.
	 * All destination IO needs to be done via this object.
	 */
	protected NotesdataBackup notesdataBackup;
	protected String dbRelativePath;
	protected Database srcDB;
	protected File srcDBFile;
	protected File replicaIn;
	protected File replicaOut;
	
	/**
	 * These are the return codes of execute. Success is 0, so callers must compare against the
	 * constants rather than treat the result as a boolean.
	 */
	public static final int BackupNotPossible = -1;
	public static final int BackupNotNecessary = 1;
	public static final int BackupSuccessful = 0;
	
	/**
	 * These are static, so the totals add up across every instance. Only copyFile updates them,
	 * and only after a successful copy.
	 */
	public static long totalBytesCopied = 0L;
	public static long totalTimeCopyingMillis = 0L;
	
	/**
	 * Called by getInstance after the no-argument construction, so subclasses need a public
	 * no-argument constructor. setupLogging runs last, so all fields are already set when it runs.
	 */
	private void init
	(
			String logPrefix,
			FileHandler backupFileHandler,
			NotesdataBackup notesdataBackup,
			String dbRelativePath,
			Database srcDB,
			File srcDBFile,
			File replicaIn,
			File replicaOut
	)
	{
		this.dbRelativePath = dbRelativePath;
		this.notesdataBackup = notesdataBackup;
		this.srcDB = srcDB;
		this.srcDBFile = srcDBFile;
		this.replicaIn = replicaIn;
		this.replicaOut = replicaOut;
		setupLogging(logPrefix, backupFileHandler);
	}
	
	/**
	 * Factory method - creates an instance of the named class.
	 * @param className name of a DatabaseBackup subclass
	 * @return DatabaseBackup instance, or null on error
	 */
	public static DatabaseBackup getInstance
	(
			String className,
			String logPrefix,	// Levels of indenting for log messages.
			FileHandler backupFileHandler,
			NotesdataBackup notesdataBackup,
			String dbRelativePath,
			Database srcDB,		// Source database (may be remote)
			File srcDBFile,		// Source database file
			File replicaIn,		// Source database local replica file for ACL edits
			File replicaOut		// Backup replica copy output location

	)
	{
		DatabaseBackup instance = null;
		try
		{
			// Any failure to load, instantiate, cast or initialise the class is logged, and null
			// is returned.
			Class c = Class.forName(className);
			instance = (DatabaseBackup)c.newInstance();
			instance.init(logPrefix, backupFileHandler, notesdataBackup, dbRelativePath,
					srcDB, srcDBFile, replicaIn, replicaOut);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Cannot create DatabaseBackup instance (" + className + ")", e);
			return null;
		}
		return instance;
	}
	
	/**
	 * Abstract method to return class name for logging or state info.
	 * @param truncated - set to true to leave off the package prefix
	 * @return class name
	 */
	public abstract String nameForLog(boolean truncated);
	
	/**
	 * Abstract method to set up logging for an instance.
	 * @param logPrefix
	 * @param backupFileHandler
	 */
	protected abstract void setupLogging(String logPrefix,
			FileHandler backupFileHandler);
	
	/**
	 * Main abstract method - copy a Domino database or mail replica to backup destination.
	 * @return BackupNotPossible, BackupSuccessful, BackupNotNecessary
	 */
	public abstract int execute();
	
	/**
	 * Copy one file via the NotesdataBackup object.
	 * Calculate and log IO rates.
	 * @param logger
	 * @param logPrefix
	 * @param src
	 * @param dst
	 * @return true if successful copy to dst.
	 */
	protected boolean copyFile(Logger logger, String logPrefix, File src, File dst)
	{
		// The size is read before the copy starts, so the totals count the source size at that
		// moment.
		long bytesToCopy = src.length();
		logger.info(logPrefix + "Begin file copy " + src + " to " + dst + " ("
				+ Convert.bytesToString(bytesToCopy, true) + ")");
			
		Stopwatch copySW = new Stopwatch().start();
		
		boolean copiedOK = notesdataBackup.backupOneFile(src, dst, true);
		
		copySW.stop();
		
		if (!copiedOK) {
			logger.info(logPrefix + "Copy failed: " + src + " to " + dst);
			return false;
		}
		
		long milliseconds = copySW.read();
		// Don't divide by zero.  One millisecond is the minimum.
		if (milliseconds == 0) milliseconds = 1;
		totalTimeCopyingMillis += milliseconds;
		totalBytesCopied += bytesToCopy;
		
		logger.info(logPrefix + "End file copy   " + src + " to " + dst
				+ " (" + Convert.bytesToString(bytesToCopy, true) + ")"
				+ " took: " + Convert.secondsToString((int)(milliseconds / 1000))
				);
		logger.info(logPrefix + "Rate of file copy: " + fileCopyRate(bytesToCopy, milliseconds));

		return true;
	}
	
	/**
	 * Example: 5,000,000 bytes in 2000 ms gives 2,500,000 bytes per second. With no copies both
	 * totals are 0, so 0/0 is NaN and the cast gives a rate of 0.
	 */
	public static String fileCopyRate(long bytes, long millis) {
		return Convert.bytesToString(
				(long)(((double)bytes / millis) * 1000.0),
					true) + " per second.";
	}
	
	public static void reportFileCopyStats(Logger logger, String logPrefix)
	{
		logger.info(logPrefix + "Database file copies, total data copied : "
				+ Convert.bytesToString(totalBytesCopied, true));
		logger.info(logPrefix + "Database file copies, total time copying: "
				+ Convert.secondsToString((int)(totalTimeCopyingMillis / 1000)));
		logger.info(logPrefix + "Database file copies, average copy rate : "
				+ DatabaseBackup.fileCopyRate(totalBytesCopied, totalTimeCopyingMillis));
	}

}
