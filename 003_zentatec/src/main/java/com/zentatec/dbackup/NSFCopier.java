/*
 * Backs up one Domino database by passing its relative path and the target file's absolute path to
 * DominoNative.performNSFBackup, then adds the elapsed time and the source file size to running
 * totals inherited from DatabaseBackup. setupLogging is expected to run before execute, because it
 * builds the prefix that every message starts with. execute turns any exception into -1, so
 * callers see 0 for success and -1 for failure.
 */
package com.zentatec.dbackup;

import com.zentatec.domino.DominoNative;
import com.zentatec.utils.Convert;
import com.zentatec.utils.Stopwatch;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.NotesException;

public class NSFCopier extends DatabaseBackup {

	private static Logger logger = Logger.getLogger("com.zentatec.dbackup.NSFCopier");
	private Logger detailLogger = Logger.getLogger("com.zentatec.dbackup.NSFCopier.detail");
	/**
	 * Static, so handlers are attached once per loaded class: later setupLogging calls only change
	 * the prefix, and the handler they pass is not added.
	 */
	private static boolean loggerSetupDone = false;
	private String logPrefix;

	@Override
	public String nameForLog(boolean capitalizeIt) {
		return "NSFCopy";
	}

	@Override
	protected void setupLogging(String logPrefix, FileHandler backupFileHandler) {
		this.logPrefix = logPrefix + "NSFCopy: ";
		if (!loggerSetupDone && backupFileHandler != null) {
			loggerSetupDone = true;
			// Detail messages go only to the backup file handler and not to parent handlers, while
			// the summary logger keeps its parents and also writes to the file.
			detailLogger.setUseParentHandlers(false);
			detailLogger.addHandler(backupFileHandler);
			logger.addHandler(backupFileHandler);
		}
	}

	@Override
	public int execute() {
		int result = -1;

		try {
			result = copyInternal();
		}
		catch (Exception e) {
			detailLogger.log(Level.SEVERE,logPrefix+"Exception", e);
		}
		return result;
	}

	private int copyInternal() throws NotesException {
		// The source size is read before the copy, so both the totals and the rate use the source
		// length.
		long bytesToCopy = srcDBFile.length();

		logger.info(logPrefix+"Begin NSFCopy "+dbRelativePath+" to "+replicaOut.getAbsolutePath());
		detailLogger.info(logPrefix+"Begin NSFCopy "+dbRelativePath+" to "+replicaOut.getAbsolutePath()+
				" ("+Convert.bytesToString(bytesToCopy,true)+")");
		Stopwatch copySW = new Stopwatch().start();

		DominoNative dn = new DominoNative();
		int error = dn.performNSFBackup(detailLogger, dbRelativePath, replicaOut.getAbsolutePath());
		// On a native error the totals stay unchanged and no end or rate messages are logged.
		if (error != 0) 
			return -1;
		long milliseconds = copySW.read();
		// Clamping to 1 ms keeps a zero duration out of the totals and out of fileCopyRate.
		if (milliseconds == 0) milliseconds = 1;
		totalTimeCopyingMillis += milliseconds;
		totalBytesCopied += bytesToCopy;

		logger.info(logPrefix+"NSFCopy completed.");
		// Seconds are truncated, so 1999 ms is reported as 1 second.
		detailLogger.info(logPrefix+"End NSFCopy  "+dbRelativePath+" to "+replicaOut.getAbsolutePath()+
			" ("+Convert.bytesToString(bytesToCopy,true)+")"+
			" took: "+Convert.secondsToString((int)(milliseconds/1000)));

		detailLogger.info(logPrefix+"Rate of copy: "+fileCopyRate(bytesToCopy,milliseconds));

		return 0;
	}

}
