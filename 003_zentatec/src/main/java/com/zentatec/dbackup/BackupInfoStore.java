package com.zentatec.dbackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class loads and stores per-database information in a Java properties file.
 */
public class BackupInfoStore {
	
	private static Logger logger = Logger.getLogger("com.zentatec.dbackup.BackupInfoStore");
	private Logger detailLogger = Logger.getLogger("com.zentatec.dbackup.BackupInfoStore.detail");
	/**
	 * This is static, so the handler is attached only by the first instance given a non-null
	 * handler. Later instances do not add it again, which avoids duplicate log lines, and any
	 * different handler they pass is ignored.
	 */
	private static boolean loggerSetupDone = false;
	
	private final String logPrefix;
	private final File infoStoreDir;
	private final String infoStoreFilename;
	private Properties props = new Properties();

	public static final int DATA_NOTES = 0;
	public static final int NON_DATA_NOTES = 1;
	public static final int DELETION_STUBS = 2;
	private final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH.mm.ss yyyy", Locale.US);
	
	// Make sure these are in the order defined above.
	private static final String[] prefixes  = new String[] { "D{", "N{", "S{" };	
	private static final String[] logNames  = new String[] { "Data Notes", "Non-Data Notes", "Deletion Stubs" };

	/**
	 * Constructor
	 * @param logPrefix
	 * @param backupFileHandler
	 * @param infoStoreDir
	 * @param infoStoreFilename
	 */
	public BackupInfoStore(String logPrefix,
			FileHandler backupFileHandler,
			File infoStoreDir, String infoStoreFilename)
	{
		this.logPrefix = logPrefix;
		if (!loggerSetupDone && backupFileHandler != null)
		{
			loggerSetupDone = true;
			detailLogger.setUseParentHandlers(false);
			detailLogger.addHandler(backupFileHandler);
			logger.addHandler(backupFileHandler);
		}
		this.infoStoreDir = infoStoreDir;
		this.infoStoreFilename = infoStoreFilename;
	}
	
	/**
	 * Load from disk the backup database info.
	 */
	public void load() {
		// Any in-memory values are discarded. A missing or unreadable file leaves the store empty,
		// so every getTime returns null until times are put.
		props = new Properties();
		File f = new File(infoStoreDir, infoStoreFilename);
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			props.load(in);
		}
		catch (FileNotFoundException e) {
			logger.log(Level.WARNING, logPrefix + f + ": Not found, no backup time info available.");
			props = new Properties();
		}
		catch (IOException e) {
			logger.log(Level.WARNING, logPrefix + f + ": Error loading, no backup time info available.");
			props = new Properties();
		}	
		if (in != null) try { in.close(); } catch (IOException e) {}
	}

	/**
	 * Save the backup time info to disk.
	 */
	public void store() {
		// The new data is written to a .TMP file first and then renamed over the real file. A
		// failed write therefore leaves the existing file untouched, and the previous copy is kept
		// as .OLD. Example: "info" is written as "info.TMP", and any existing "info" becomes
		// "info.OLD".
		File fFinal = new File(infoStoreDir, infoStoreFilename);
		File fTemp = new File(infoStoreDir, infoStoreFilename + ".TMP");
		File fOld = new File(infoStoreDir, infoStoreFilename + ".OLD");
		logger.info(logPrefix + "Saving backup time info for " + props.size() + " databases");
		FileOutputStream out = null;
		boolean savedOK = false;
		try {
			out = new FileOutputStream(fTemp);
			props.store(out, "Domino Backup Information - ** DO NOT MODIFY OR DELETE **");
			savedOK = true;
		}
		catch (IOException e) {
			logger.log(Level.WARNING, logPrefix + "Error saving backup time info to " + fTemp, e);
		}
		if (out != null) try { out.close(); } catch (IOException e) { }

		if (savedOK) {
			if (fFinal.exists()) {
				logger.info(logPrefix + "Saving old backup time info to " + fOld);
				fFinal.renameTo(fOld);
			}
			if (!fTemp.renameTo(fFinal))
				logger.warning(logPrefix + "Error renaming new backup time info from " +
						fTemp + " to " + fFinal);
			else
				logger.info(logPrefix + "Backup time info saved OK to " + fFinal);
		}
	}

	/**
	 * Get the backup time for a database and note type
	 * @param key
	 * @param noteType DATA_NOTES, NON_DATA_NOTES, or DELETION_STUBS
	 * @return the stored time, or null if none
	 */
	public Date getTime(String key, int noteType) {
		if (noteType < 0 || noteType >= prefixes.length) {
			detailLogger.severe(logPrefix + "Invalid noteType: " + noteType);
			return null;
		}
		String value = props.getProperty(key);
		if (value == null) {
			detailLogger.info(logPrefix + "No time info for '" + key + "'");
			return null; // Null value is allowed (not found).
		}
		
		Date time = decodeInfoValue(key, value)[noteType];
		if (time == null)	// Null time is allowed (the specific noteType sub-key not found).
			detailLogger.info(logPrefix + "No " + logNames[noteType] + " time info for '" + key + "'");
		return time;
	}
	
	/**
	 * Store a backup time.
	 * @param key
	 * @param noteType DATA_NOTES, NON_DATA_NOTES, or DELETION_STUBS
	 * @param time
	 */
	public void putTime(String key, int noteType, Date time) {
		// The times of the other note types are kept. A null time drops that type from the value,
		// and an out-of-range noteType just re-encodes the value unchanged.
		String value = props.getProperty(key, "");
		Date[] times = decodeInfoValue(key, value);
		if (noteType >= 0 && noteType < times.length)
			times[noteType] = time;
		props.setProperty(key, encodeInfoValue(key, times));
	}
	
	/**
	 * Store the same backup time for all note types.
	 * @param key
	 * @param time
	 */
	public void putTimeAll(String key, Date time) {
		Date[] times = new Date[prefixes.length];
		for (int i=0; i<times.length; ++i)
			times[i] = time;
		props.setProperty(key, encodeInfoValue(key, times));
	}
	
	/**
	 * Decode the values encoded by encodeInfoValue.
	 * @param key
	 * @param value
	 * @return Date[] indexed by DATA_NOTES/NON_DATA_NOTES/DELETION_STUBS set to null if not found
	 */
	private Date[] decodeInfoValue(String key, String value) {
		Date[] times = new Date[prefixes.length];
		for (int i=0; i<prefixes.length; ++i) {
			// Parse values encoded as D{time-long}; and return as Date values
			int indexStart = value.indexOf(prefixes[i]);
			if (indexStart >= 0) {
				int indexEnd = value.indexOf("}", indexStart);
				if (indexEnd >= 0) {
					try {
						String time = value.substring(indexStart+2, indexEnd);
						times[i] = new Date(Long.parseLong(time));
					} catch (java.lang.NumberFormatException e) {
						detailLogger.warning(logPrefix + "Invalid time info (" + value + ") for '" + key + "'");
					}
				}
			}
		}
		return times;
	}

	/**
	 * Encode each non-null backup time as prefix{time-long} (time-string)
	 * @param key
	 * @param times
	 * @return the encoded value
	 */
	private String encodeInfoValue(String key, Date[] times) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<prefixes.length; ++i) {
			if (times[i] == null) continue;
			Date date = times[i];
			sb.append(prefixes[i] + date.getTime() + "} (" + sdf.format(date) + ") ");
		}
		return sb.toString();
	}

}
