package com.zentatec.licensing;

import com.zentatec.utils.ObfuscatedInputStream;
import com.zentatec.utils.ObfuscatedOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A LicenseDefinition represents the contents of a feature license file as it
 * appears in the file system.
 *
 * The interpretation of the properties and their meanings depend on
 * the type of license that actually gets activated by the license file.
 */
public class LicenseDefinition {

	static private Logger logger = Logger.getLogger("com.zentatec.licensing.LicenseDefinition");

	private File defFile;

	private String feature;

	/**
	 * License types; AppStart is the default.
	 */
	private static final String AppStartLicense = "AppStart";
	private static final String AddonLicense = "Addon";
	private String licenseType = AppStartLicense;

	/**
	 * Installation date of the license in milliseconds.
	 *
	 * 0 means 'never installed'.
	 */
	private long installationDate;

	/**
	 * Number of days allowed in trial mode.
	 */
	private int daysInTrialMode;

	/**
	 * Value granted in trial mode.
	 */
	private int valueInTrialMode = 1; // Non-zero value.

	/**
	 * Number of days allowed to run unlicensed in production mode.
	 */
	private int unlicensedDaysInProductionMode;

	/**
	 * Same semantics as the value for trial mode
	 */
	private int unlicensedValueInProductionMode = 1;

	/*
	 * Version of the license file format; 0 is the old format.
	 */
	private int fileVersion = 1;

	public int getFileVersion() {
		return this.fileVersion;
	}

	private static final int CurrentFileVersion = 1;

	// Keywords
	protected static final String KW_Feature = "Feature";
	protected static final String KW_SubFeature = "SubFeature";
	protected static final String KW_EnforceACL = "EnforceACL";
	protected static final String KW_Group = "Group";
	protected static final String KW_LicensedGroup = "LicensedGroup";
	protected static final String KW_UnlicensedGroup = "UnlicensedGroup";
	protected static final String KW_FileVersion = "FileVersion";
	protected static final String KW_LicenseType = "LicenseType";
	protected static final String KW_InstallationDate = "InstallationDate";
	protected static final String KW_DaysInTrialMode = "DaysInTrialMode";
	protected static final String KW_ValueInTrialMode = "ValueInTrialMode";
    protected static final String KW_UnlicensedDaysInProductionMode = "UnlicensedDaysInProductionMode";
    protected static final String KW_UnlicensedValueInProductionMode = "UnlicensedValueInProductionMode";

	protected LicenseDefinition() {
		// nothing
	}

	/**
	 * Reads a license definition file, trying the obfuscated format first
	 * and, if allowed, falling back to the plain format.
	 *
	 * Returns null if the file cannot be read or is invalid.
	 */
	public static LicenseDefinition readFrom(File defFile, boolean allowNonObfuscatedInput) {

		BufferedReader r = null;

		// Try obfuscated first, unless configured otherwise:
		try {

			r = new BufferedReader (new InputStreamReader(
						new ObfuscatedInputStream(new FileInputStream(defFile))));

		} catch (FileNotFoundException e) {
			logger.log(Level.WARNING, defFile + ": file not found");
			return null;
		}  catch (StreamCorruptedException sce) {
			if (allowNonObfuscatedInput)
				; // Ok - we'll fall below to try non-obfusc format:
			else {		// Can't try non-obfusc.
				logger.log(Level.WARNING, defFile + ": Exception: " + sce);
				return null;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, defFile + ": Exception: " + e);
			return null;
		}

		// r is null only after a StreamCorruptedException with fallback allowed. Every other
		// failure above has already returned null.
		if (r == null) {
			// Try non-obfusc.
			try {

				r = new BufferedReader (new InputStreamReader(new FileInputStream(defFile)));

			} catch (Exception e) {
				logger.log(Level.WARNING, defFile + ": Exception: " + e);
				return null;
			}
		}

		LicenseDefinition def = null;

		Properties props = new Properties();

		try {
			for (;;) {
				String line = r.readLine();

				if (line == null)
					break;

				/*
				 * Lines can look like:
				 * ----------------------------------
				 * KW_XXXX =    value
				 * XXXX = value (extended)
				 * ----------------------------------
				 * so:
				 *  - Trim whitespace on left and right
				 *  - Split at first '='
				 *  - Trim whitespace on left and right
				 */

				line = line.trim();

				// Whitespace-only lines become empty after trim and are skipped silently, without
				// the malformed-pair warning.
				if (line.length() == 0) continue; // skip blank line

				// The limit of 2 keeps any later '=' in the value. For example, "A = b=c" gives
				// key "A" and value "b=c". A line with no '=' gives one element and is skipped.
				String[] keyval = line.split("=", 2);

				if (keyval.length != 2) {
					logger.log (Level.WARNING, defFile + ": improperly " +
									"formatted pair: " + line);
					continue;
				}

				String key = keyval[0].trim();
				String val = keyval[1].trim();

				// Group lines repeat: their values are collected one a line, in the lower case
				// the license manager looks groups up in.
				if (key.toLowerCase().endsWith("group"))
					val = (props.getProperty(key) == null ? "" : props.getProperty(key) + "\n") + val.toLowerCase();

				// put into 'collecting parameter':
				props.setProperty(key, val);

				/*
				 * The license type selects which kind of definition
				 * reads the collected properties.
				 */

				if (key.equalsIgnoreCase(KW_LicenseType)) {
					// The type value is matched case-insensitively. If LicenseType appears more
					// than once, the last line read decides which definition class is built.
					if (val.equalsIgnoreCase(AppStartLicense)) {
						def = new AppStartLicenseDefinition();
					} else if (val.equalsIgnoreCase(AddonLicense)) {
						def = new AddonLicenseDefinition();
					} else {
						logger.log (Level.WARNING, defFile +
								": unknown license type: " + val);
						// An unknown type still yields a usable base definition, so the file is
						// not rejected for its type alone.
						def = new LicenseDefinition();	// generic
					}
				}
			}

		} catch (IOException e) {
			logger.log (Level.WARNING, defFile + ": I/O error: " + e);
			return null;
		} finally {
			try {
				r.close();
			} catch (IOException e) { /* ignore */ }
		}

		// A file with no LicenseType line is treated as AppStart.
		if (def == null) {
			// No license-type seen -> set default license type
			def = new AppStartLicenseDefinition();
		}

		// The chosen definition reads all collected properties. A false result, such as a missing
		// Feature, discards the whole file.
		if (! def.readFrom(defFile, props))
			return null;

		return def;
	}

	/*
	 * Reads the properties that are common to all license types from
	 * the 'collecting parameter'.
	 *
	 * Returns false if no feature is specified.
	 */
	public boolean readFrom(File defFile, Properties props) {

		this.defFile = defFile;
		// The field starts at 1, but a file without a FileVersion key counts as version 0. Only a
		// parsed FileVersion key changes this.
		this.fileVersion = 0; // files without a FileVersion key are version 0

		// Properties keys are case-sensitive while matching here is not. "feature" and "Feature"
		// are two entries, and keySet order is unspecified, so which one wins is undefined.
		Iterator it = props.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();

			// parse value corresponding to this key:

			String val = props.getProperty(key);

			if (key.equalsIgnoreCase(KW_FileVersion)) {
				// An unparsable FileVersion falls back to the current version (1), not 0. A newer
				// version is accepted with only a warning.
				fileVersion = numericValue(defFile, KW_FileVersion, val, CurrentFileVersion);
				if (fileVersion > CurrentFileVersion) {
					logger.log(Level.WARNING, defFile + ": File version read (" +
								fileVersion + ") is greater than current version (" +
								CurrentFileVersion + ")");
				}
			}

			else if (key.equalsIgnoreCase(KW_Feature)) {
				setFeature(val);
			} else if (key.equalsIgnoreCase(KW_LicenseType)) {
				if (val.equalsIgnoreCase(AppStartLicense)) {
					licenseType = AppStartLicense;
				} else if (val.equalsIgnoreCase(AddonLicense)) {
					licenseType = AddonLicense;
				} else {
					logger.log (Level.WARNING, defFile +
							": unknown license type: " + val);
					// The unknown type string is kept as written, so writeTo writes it back
					// unchanged.
					licenseType = val;
				}
			}

			else {

				// the rest are optional:

				if (key.equalsIgnoreCase(KW_InstallationDate)) {
					try {
						// An empty value leaves installationDate at 0, meaning never installed.
						if (val.length() > 0)
							installationDate = Long.parseLong(val);
					} catch (NumberFormatException e) {
						// The fallback is 31 days: 31 * 24 * 60 * 60 * 1000 = 2,678,400,000 ms.
						// That exceeds Integer.MAX_VALUE (2,147,483,647), so the 31L is needed to
						// keep the arithmetic in long.
						logger.log (Level.WARNING, defFile +  ": invalid " +
									KW_InstallationDate + "!: " + val);
						// Assume a month ago!!!
						installationDate = System.currentTimeMillis() -
												(31L * 24 * 60 * 60 * 1000);
						logger.log(Level.WARNING, "Assumed installation date: " +
								new Date(installationDate));
					}
				} else if (key.equalsIgnoreCase(KW_DaysInTrialMode)) {
					// These defaults (0 days, value 1) match the fields' initial values, so a bad
					// number behaves like an absent key.
					daysInTrialMode = numericValue(defFile, KW_DaysInTrialMode, val, 0);
				} else if (key.equalsIgnoreCase(KW_ValueInTrialMode)) {
					valueInTrialMode = numericValue(defFile, KW_ValueInTrialMode, val, 1);
				} else if (key.equalsIgnoreCase(KW_UnlicensedDaysInProductionMode)) {
					unlicensedDaysInProductionMode = numericValue(defFile,
								KW_UnlicensedDaysInProductionMode, val, 0);
				} else if (key.equalsIgnoreCase(KW_UnlicensedValueInProductionMode)) {
					unlicensedValueInProductionMode = numericValue(defFile,
								KW_UnlicensedValueInProductionMode, val, 1);
				}
			}
		}

		// Must have a valid feature:
		if (this.getFeature() == null) {
			// Only a missing Feature key fails here. "Feature =" sets an empty string, which is
			// not null and is accepted.
			logger.log(Level.WARNING, defFile + ": no feature specified!");
			return false;
		}

		return true;
	}

	/**
	 * Attempts to parse the input value as an integer, logging a warning and
	 * returning the 'default' value that is passed in if the value fails
	 * to be parsed into a valid value.
	 */
	protected int numericValue(File defFile, String key, String value, int defaultValue) {

		int result = defaultValue;

		try {
			// Values arrive already trimmed. A leading sign is accepted, while a null, empty or
			// out-of-int-range value gives the default.
			result = Integer.parseInt (value);
		} catch (NumberFormatException e) {
			logger.warning("LicenseDefinition: " + defFile + ": Invalid value " +
						"for key (" + key + "): '" + value + "': using: " + defaultValue);
			return defaultValue; // invalid value
		}

		return result; // Ok.
	}

	/**
	 * Writes the properties as key/value lines.
	 *
	 * writeFileVersionZero requests the old file format (lower-case keys,
	 * only feature and license type).
	 *
	 * @return boolean indicating success
	 */
	public boolean writeTo(PrintStream out, boolean writeFileVersionZero) {

		try {
			/*
			 * Write out the supported keys
			 */

			if (! writeFileVersionZero) {

				// Version-0 output has no FileVersion line, so reading it back sets fileVersion to
				// 0.
				putKeyValue (out, KW_FileVersion,
						String.valueOf(CurrentFileVersion), writeFileVersionZero);
			}

            // A null feature or type is printed as the text "null", and that text is read back as
            // a real value.
            putKeyValue(out, KW_Feature, feature, writeFileVersionZero);
            putKeyValue(out, KW_LicenseType, licenseType, writeFileVersionZero);

            if (! writeFileVersionZero) {

	            // A zero date is left out, so reading the file back keeps 0, meaning never
	            // installed.
	            if (installationDate != 0)
	                putKeyValue(out, KW_InstallationDate, installationDate +
	                                "", writeFileVersionZero);
	            putKeyValue(out, KW_DaysInTrialMode, daysInTrialMode + "", writeFileVersionZero);
	            putKeyValue(out, KW_ValueInTrialMode, valueInTrialMode + "", writeFileVersionZero);
	            putKeyValue(out, KW_UnlicensedDaysInProductionMode,
	                                unlicensedDaysInProductionMode + "", writeFileVersionZero);
	            putKeyValue(out, KW_UnlicensedValueInProductionMode,
	                                unlicensedValueInProductionMode + "", writeFileVersionZero);
            }
            // PrintStream records I/O errors internally instead of throwing, so only runtime
            // exceptions reach the catch below.
            return true;

        } catch (Exception e) {
            logger.log (Level.WARNING, "Writing (" + defFile + ")", e);
            return false;
        }
	}

    boolean writeTo(File defFile, boolean obfuscated, boolean writeFileVersionZero) {

    	// This is set before opening, so log messages and getFilename name the new target even if
    	// the write fails.
    	this.defFile = defFile; // update

    	PrintStream out = null;
        try {
            // FileOutputStream truncates an existing file, so the old content is lost as soon as
            // the stream opens.
            out =  (obfuscated ? new PrintStream(new ObfuscatedOutputStream(
                            new FileOutputStream(defFile)))
                        : new PrintStream(new FileOutputStream(defFile)));
            return writeTo(out, writeFileVersionZero);

        } catch (Exception e) {
            logger.log (Level.WARNING, "Writing (" + defFile + ")", e);
            return false;

        } finally {
            // Closing flushes the output. If opening failed, out is still null, and the resulting
            // exception is ignored here as well.
            try {
            	out.close();
            }
            catch (Exception e2) { /* ignore */ }
        }
    }

    /**
     * Common formatting code for 'keys'
     */
	protected void putKeyValue(PrintStream out, String key, String value,
						boolean writeFileVersionZero) {

		// Reading matches keys case-insensitively, so lower-case keys read back the same.
		if (writeFileVersionZero) {
			// write keys in DOWNCASE
			key = key.toLowerCase();
		} // otherwise, keys remain as given.

		// The reader trims around '=', so the spaces here are only for readability.
		out.println(key + " = " + value);

	}

	public long getInstallationDate() {
		return installationDate;
	}

	void setInstallationDate() {
		installationDate = System.currentTimeMillis();
	}

	public int getDaysInTrialMode() {
		return daysInTrialMode;
	}

	public void setDaysInTrialMode(int daysInTrialMode) {
		this.daysInTrialMode = daysInTrialMode;
	}

	public int getValueInTrialMode() {
		return valueInTrialMode;
	}

	public void setValueInTrialMode(int valueInTrialMode) {
		this.valueInTrialMode = valueInTrialMode;
	}

	public int getUnlicensedDaysInProductionMode() {
		return unlicensedDaysInProductionMode;
	}

	public void setUnlicensedDaysInProductionMode(
			int unlicensedDaysInProductionMode) {
		this.unlicensedDaysInProductionMode = unlicensedDaysInProductionMode;
	}

	public int getUnlicensedValueInProductionMode() {
		return unlicensedValueInProductionMode;
	}

	public void setUnlicensedValueInProductionMode(
			int unlicensedValueInProductionMode) {
		this.unlicensedValueInProductionMode = unlicensedValueInProductionMode;
	}

	/**
	 * File accessors
	 */

	public String getFilename () {
		// "default.lic" is reported until a file is read or written.
		return ((defFile == null) ? "default.lic" : defFile.getName());
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getFeature() {
		return feature;
	}

	@Override
	public String toString() {
		return "filename: " + getFilename() + " type: " + licenseType + " feature: " + feature +
						" installed: " + ((installationDate == 0) ? "never" :
								new Date(installationDate).toString()) +
						" days(T): " + daysInTrialMode + " value(T): " + valueInTrialMode +
						" days(P): " + unlicensedDaysInProductionMode +
						" value(P): " + unlicensedValueInProductionMode;
	}
}
