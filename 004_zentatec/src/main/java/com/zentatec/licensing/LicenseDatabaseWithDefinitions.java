/*
 * Adds to the license store the definitions loaded from a directory of definition files. App-start
 * definitions are keyed by feature and add-on definitions by "feature/subfeature". readFrom must
 * run before any group lookup. It clears both maps, parses each file, stamps the installation time
 * of files seen for the first time and saves them back through the license manager, and keeps the
 * highest file version for each key. Group queries find the app-start definition, map the group to
 * a subfeature, and then reuse the inherited current/next license search.
 */
package com.zentatec.licensing;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseDatabaseWithDefinitions
    extends LicenseDatabase
{
    private static Logger logger = Logger.getLogger("com.zentatec.licensing.LicenseDatabaseWithDefinitions");

    private HashMap appStartLicenseDefs = new HashMap(); // feature -> AppStartLicenseDefinition
    private HashMap addonLicenseDefs = new HashMap(); // feature/subfeature -> AddonLicenseDefinition

    public LicenseDatabaseWithDefinitions(int licenseExpiryWarningPeriodDays, int licenseExpiryGracePeriodDays)
    {
        super(licenseExpiryWarningPeriodDays, licenseExpiryGracePeriodDays);
    }

    public void readFrom(LicenseManager licenseManager, File definitionDir)
    {
        // The maps are cleared only after this check, so a missing directory leaves previously
        // loaded definitions in place.
        if (!definitionDir.exists() || !definitionDir.isDirectory()) {
            logger.log(Level.INFO, "No licensed apps installed.");
            return;
        }

        appStartLicenseDefs.clear();
        addonLicenseDefs.clear();

        File defFiles[] = definitionDir.listFiles();
        for (int i=0;i<defFiles.length;i++) {
            // The properties file and ".arf" files are not definitions and are skipped.
            if (defFiles[i].getName().equals(".licensing-properties")) {
                continue;
            }
            if (defFiles[i].getName().endsWith(".arf")) {
                // skip over the "arf"
                continue;
            }

            // A null result is skipped without logging here.
            LicenseDefinition def = LicenseDefinition.readFrom(defFiles[i], false);

            if (def != null) {

                /* set the installation time if this is the first time we
                   see the file, and update the one on the file as well */

                if ((def.getFileVersion() != 0) && (def.getInstallationDate() == 0)) {
                    // Only files with a non-zero version and no installation date are stamped, so
                    // version-zero files never get one. The updated definition is saved under the
                    // same file name, so the date is found on the next read.
                    def.setInstallationDate();
                    licenseManager.saveLicenseDefinition(def, defFiles[i].getName());
                    logger.info("LicenseManager: Timestamped installation of " + def.getFeature() + " at " + new Date(def.getInstallationDate()));
                }

                String key = null;
                HashMap map = null;
                // Any other definition type leaves map null and is logged and ignored.
                if (def instanceof AppStartLicenseDefinition) {
                    map = appStartLicenseDefs;
                    key = def.getFeature();
                } else if (def instanceof AddonLicenseDefinition) {
                    map = addonLicenseDefs;
                    key = def.getFeature() + "/" + ((AddonLicenseDefinition)def).getSubFeature();
                }
                if (map == null) {
                    logger.info("LicenseManager: Unknown license definition seen (ignoring): " + def);
                } else {
                    LicenseDefinition old = (LicenseDefinition)map.get(key);
                    // The highest file version wins: files for feature X at versions 1 and 2 leave
                    // version 2 whatever the listing order. With equal versions the first file
                    // listed stays, and that depends on the order listFiles returns.
                    if ((old == null)||(def.getFileVersion() > old.getFileVersion())) {
                        logger.info("DEBUG: Replacing " + key + " with " + def);
                        map.put(key, def);
                    }
                }
            }
        }
    }

    public Iterator getAppStartDefinitionsIterator()
    {
        return appStartLicenseDefs.values().iterator();
    }

    /**
     * Returns the first definition, in HashMap order, whose licensed or unlicensed sets name the
     * group. If several match, which one is returned is not fixed.
     */
    public AppStartLicenseDefinition getDefinitionFromGroup(String group)
    {
        Iterator i = getAppStartDefinitionsIterator();

        while (i.hasNext()) {
            AppStartLicenseDefinition def = (AppStartLicenseDefinition)i.next();
            if (def.isGroupInFeature(group))
                return def;
        }

        return null;
    }

    public LicenseInstance[] getCurrentAndNextLicensesForGroup(String feature, String group, Date when)
    {
        AppStartLicenseDefinition def = (AppStartLicenseDefinition)appStartLicenseDefs.get(feature);
        if (def == null) {
            // Returns two nulls, the same shape as getCurrentAndNextLicenses, so callers can read
            // [0] and [1] without checks.
            return new LicenseInstance[2];
        }

        String subFeature = def.getSubfeatureForLicensedGroup(group);
        // Unlicensed or unknown groups have no subfeature, and so no license.
        if (subFeature == null) {
            return new LicenseInstance[2];
        }

        return getCurrentAndNextLicenses(feature, subFeature, when);
    }

    public int getCurrentLicenseValueForGroup(String feature, String group)
    {
        String logPrefix = "LicenseDatabaseWithDefinitions.getCurrentLicenseValueForGroup(" + feature + ", " + group + "): ";
        LicenseInstance[] licenses = getCurrentAndNextLicensesForGroup(feature, group, new Date());
        LicenseInstance currentLicense = licenses[0];

        // Stays 0 when the group has no current license.
        int maxValue = 0;
        if (currentLicense != null) {
            maxValue = currentLicense.getValue();
        }

        logger.info(logPrefix + "returning: " + maxValue);

        return maxValue;
    }

    public AppStartLicenseDefinition[] getAppStartLicenseDefinitions()
    {
        // Returns a new array, so later readFrom calls do not change it.
        return (AppStartLicenseDefinition[])appStartLicenseDefs.values().toArray(new AppStartLicenseDefinition[0]);
    }

    public AddonLicenseDefinition[] getAddonLicenseDefinitions()
    {
        return (AddonLicenseDefinition[])addonLicenseDefs.values().toArray(new AddonLicenseDefinition[0]);
    }

    public AddonLicenseDefinition getAddonLicenseDefinition(String feature, String subfeature)
    {
        // A null argument becomes the text "null" inside the key.
        return (AddonLicenseDefinition)addonLicenseDefs.get("" + feature + "/" + subfeature);
    }

    public void dumpDatabase()
    {
        // Definitions are printed before the license instances.
        dumpDefinitions();
        super.dumpDatabase();
    }

    private void dumpDefinitions()
    {
        System.out.println("-------------------------------");
        System.out.println("AppStart License Definitions");
        System.out.println("-------------------------------");
        Iterator appStartIt = appStartLicenseDefs.values().iterator();
        while (appStartIt.hasNext()) {
            LicenseDefinition l = (LicenseDefinition)appStartIt.next();
            System.out.println(l.toString());
        }
        System.out.println("-------------------------------");
        System.out.println("Addon License Definitions");
        System.out.println("-------------------------------");
        Iterator addonIt = addonLicenseDefs.values().iterator();
        while (addonIt.hasNext()) {
            LicenseDefinition l = (LicenseDefinition)addonIt.next();
            System.out.println(l.toString());
        }
        System.out.println("-------------------------------");
        System.out.println("");
    }
}
