package dev.zentatec.dbackup;

import com.zentatec.dbackup.BackupInfoStore;
import com.zentatec.dbackup.DatabaseBackup;
import com.zentatec.domino.DominoUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;

/**
 * Backs up a database by bringing its last backup up to date (method "synchronize"). The last
 * backup (replicaIn, same replica ID) is copied to the outgoing file, its design and data notes
 * are replaced by the source's, and notes no longer in the source are removed. The times of each
 * note type are kept in the backup info store; without them, or without a last backup, a full
 * replica is needed.
 */
public class DatabaseSynchronizer extends DatabaseBackup {

	private static Logger logger = Logger.getLogger("dev.zentatec.dbackup.DatabaseSynchronizer");
	private Logger detailLogger = Logger.getLogger("dev.zentatec.dbackup.DatabaseSynchronizer.detail");
	/**
	 * Shared by all instances, so the backup file handler is attached only once.
	 */
	private static boolean loggerSetupDone = false;
	private String logPrefix;
	private Database outDB = null;

	@Override
	public String nameForLog(boolean capitalizeIt) {
		return capitalizeIt ? "Synchronization" : "synchronization";
	}

	@Override
	protected void setupLogging(String logPrefix, FileHandler backupFileHandler) {
		this.logPrefix = logPrefix + "Synchronize: ";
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
			result = synchronizeInternal();
		}
		catch (Exception e) {
			detailLogger.log(Level.SEVERE, logPrefix + "Exception", e);
		}
		DominoUtils.safeRecycle(outDB);
		outDB = null;
		// A failed synchronization leaves no partial file behind.
		if (result == BackupNotPossible && replicaOut != replicaIn) {
			replicaOut.delete();
		}
		return result;
	}

	private int synchronizeInternal() throws NotesException {
		BackupInfoStore infoStore = notesdataBackup.getBackupInfoStore();
		Date dataTime = infoStore.getTime(dbRelativePath, BackupInfoStore.DATA_NOTES);
		Date nonDataTime = infoStore.getTime(dbRelativePath, BackupInfoStore.NON_DATA_NOTES);
		if (srcDB == null || !replicaIn.exists() || dataTime == null || nonDataTime == null) {
			detailLogger.info(logPrefix + "No earlier backup of '" + dbRelativePath + "' to synchronize with.");
			return BackupNotPossible;
		}
		Date lastModified = srcDB.getLastModified().toJavaDate();
		if (!lastModified.after(dataTime) && !lastModified.after(nonDataTime)) {
			detailLogger.info(logPrefix + "'" + dbRelativePath + "' is unchanged since its backup '" + replicaIn + "'");
			return BackupNotNecessary;
		}

		Date begin = new Date();
		if (replicaOut != replicaIn && !copyFile(detailLogger, logPrefix, replicaIn, replicaOut)) {
			return BackupNotPossible;
		}
		outDB = notesdataBackup.openDatabase(replicaOut.getAbsolutePath());
		if (outDB == null) {
			detailLogger.info(logPrefix + replicaOut + " cannot be opened.");
			return BackupNotPossible;
		}
		if (!srcDB.getReplicaID().equals(outDB.getReplicaID())) {
			detailLogger.info(logPrefix + "Replica ID mismatch: source=" + srcDB.getReplicaID()
					+ " backup=" + outDB.getReplicaID());
			return BackupNotPossible;
		}

		HashSet sourceUNIDs = new HashSet();
		synchronizeNotes(false, sourceUNIDs);
		synchronizeNotes(true, sourceUNIDs);
		infoStore.putTime(dbRelativePath, BackupInfoStore.NON_DATA_NOTES, begin);
		infoStore.putTime(dbRelativePath, BackupInfoStore.DATA_NOTES, begin);
		infoStore.putTime(dbRelativePath, BackupInfoStore.DELETION_STUBS, begin);
		logger.info(logPrefix + "Synchronized '" + dbRelativePath + "' with '" + replicaOut + "'");
		return BackupSuccessful;
	}

	/**
	 * Replaces the backup's design (dataNotes false) or data notes by the source's, then removes
	 * those of the backup that the source no longer holds.
	 */
	private void synchronizeNotes(boolean dataNotes, HashSet sourceUNIDs) throws NotesException {
		NoteCollection nc = collect(srcDB, dataNotes);
		Document docFrom = null;
		Document docTo = null;
		try {
			for (Iterator it = DominoUtils.iterator(nc); it.hasNext(); ) {
				docFrom = srcDB.getDocumentByID((String) it.next());
				if (docFrom == null)
					continue;
				String unid = docFrom.getUniversalID();
				sourceUNIDs.add(unid);
				docTo = null;
				try {
					docTo = outDB.getDocumentByUNID(unid);
				} catch (NotesException e) {
					// Not in the backup yet.
				}
				if (docTo != null)
					docTo.removePermanently(true);
				DominoUtils.safeRecycle(docTo);
				docTo = docFrom.copyToDatabase(outDB);
				// The copy keeps the source's UNID, so the next run finds it again.
				if (!unid.equals(docTo.getUniversalID())) {
					docTo.setUniversalID(unid);
					docTo.save(true, false);
				}
				DominoUtils.safeRecycle(docTo);
				DominoUtils.safeRecycle(docFrom);
				docTo = null;
				docFrom = null;
			}
		} finally {
			DominoUtils.safeRecycle(docFrom);
			DominoUtils.safeRecycle(nc);
		}

		int removed = 0;
		nc = collect(outDB, dataNotes);
		try {
			for (Iterator it = DominoUtils.iterator(nc); it.hasNext(); ) {
				docTo = outDB.getDocumentByID((String) it.next());
				if (docTo != null && !sourceUNIDs.contains(docTo.getUniversalID())) {
					docTo.removePermanently(true);
					removed++;
				}
				DominoUtils.safeRecycle(docTo);
				docTo = null;
			}
		} finally {
			DominoUtils.safeRecycle(docTo);
			DominoUtils.safeRecycle(nc);
		}
		detailLogger.info(logPrefix + "'" + dbRelativePath + "': " + (dataNotes ? "data" : "design")
				+ " notes synchronized, " + removed + " removed.");
	}

	private NoteCollection collect(Database db, boolean dataNotes) throws NotesException {
		NoteCollection nc = db.createNoteCollection(false);
		if (dataNotes)
			nc.selectAllDataNotes(true);
		else
			nc.selectAllDesignElements(true);
		nc.buildCollection();
		return nc;
	}

}
