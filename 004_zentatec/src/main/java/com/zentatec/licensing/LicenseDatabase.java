/*
 * Keeps license instances in memory, keyed by license ID, and fills them one attribute at a time
 * from keys of the form "feature/subFeature/licenseId/attribute". A query gathers the instances
 * that match a feature and subfeature, keeps those valid at a given date, and picks the best by
 * the instances' own comparison. Repeating that search at the day after the current license
 * expires gives the next license. The warning and grace periods are handed to each new instance.
 */
package com.zentatec.licensing;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Logger;

public class LicenseDatabase
{
    private static Logger logger = Logger.getLogger("com.zentatec.licensing.LicensingDatabase");

    private Hashtable licenseTable = new Hashtable();

    private int licenseExpiryWarningPeriodDays;
    private int licenseExpiryGracePeriodDays;

    public LicenseDatabase(int licenseExpiryWarningPeriodDays, int licenseExpiryGracePeriodDays)
    {
        // Negative periods are clamped to zero; for example, -5 becomes 0.
        this.licenseExpiryWarningPeriodDays = (licenseExpiryWarningPeriodDays >= 0 ? licenseExpiryWarningPeriodDays : 0);
        this.licenseExpiryGracePeriodDays = (licenseExpiryGracePeriodDays >= 0 ? licenseExpiryGracePeriodDays : 0);
    }

    public void updateLicense(String key, String value)
    {
        // A null or empty value is ignored, so an attribute cannot be cleared this way.
        if ((value==null)||(value.equals(""))) return;

        String kElements[] = key.split("/");
        // Only four-part keys are accepted. "f/s/id/start" is used, while "f/id/start" is silently
        // dropped.
        if (kElements.length != 4) return;

        int i=0;
        String feature = kElements[i++];
        String subFeature = kElements[i++];
        String licenseId = kElements[i++];
        // Lower-cased, so "Start" and "EXPIRY" match the checks below.
        String varName = kElements[i++].toLowerCase();

        // The first key seen for an ID creates the instance and fixes its feature and subfeature.
        // Later keys with the same ID only update attributes, whatever names they carry.
        LicenseInstance lic = (LicenseInstance)licenseTable.get(licenseId);
        if (lic==null) {
            lic = new LicenseInstance(licenseId, feature, subFeature, licenseExpiryWarningPeriodDays, licenseExpiryGracePeriodDays);
            addLicenseInstance(lic);
        }

        // Unknown attribute names still create the instance but set nothing on it.
        if (varName.equals("start")) {
            // stored in seconds
            lic.setStartDate(new Date((new Integer(value)).longValue() * 1000));
        } else if (varName.equals("expiry")) {
            // Seconds are turned into milliseconds; for example, 86400 becomes one day after the
            // epoch. A non-numeric value or one outside the int range throws NumberFormatException
            // to the caller, unlike the value branch below.
            lic.setExpiryDate(new Date((new Integer(value)).longValue() * 1000));
        } else if (varName.equals("value")) {
            try {
                lic.setValue(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                logger.warning("Key ("+key+") has invalid value ("+value+"): " + e);
            }
        } else if (varName.equals("file")) {
            lic.setFile(value);
        }
    }

    public void addLicenseInstance(LicenseInstance license)
    {
        licenseTable.put(license.getID(), license);
    }

    public void removeLicenseInstance(String licenseID)
    {
        licenseTable.remove(licenseID);
    }

    public LicenseInstance[] getCurrentAndNextLicenses(String feature, String subFeature, Date when)
    {
        TreeSet allLicenses = findLicensesByFeatureSorted(feature, subFeature);
        TreeSet effectiveLicenses = findLicensesInEffect(allLicenses, when);
        LicenseInstance currentLicense = findBestLicense(effectiveLicenses);
        LicenseInstance nextLicense = null;

        // the next license is the best one still in effect the day after the current one expires
        if (currentLicense != null) {
            // A perpetual current license has no end, so no successor is searched for and the
            // second slot stays null.
            if (!currentLicense.isPerpetual()) {
                // Removed from this local set only, so the current license cannot be chosen as its
                // own successor. The table itself is untouched.
                allLicenses.remove(currentLicense);
                effectiveLicenses = findLicensesInEffect(allLicenses, currentLicense.getDayAfterExpiryDate());
                nextLicense = findBestLicense(effectiveLicenses);
            }
        }

        return new LicenseInstance[] { currentLicense, nextLicense };
    }

    // Find all the licenses for this feature/subfeature and returns them sorted.
    TreeSet findLicensesByFeatureSorted(String feature, String subFeature)
    {
        Vector v = new Vector();

        Iterator i = licenseTable.values().iterator();
        while (i.hasNext()) {
            LicenseInstance l = (LicenseInstance)i.next();
            if (l.matchesByName(feature, subFeature))
                v.add(l);
        }

        // The TreeSet orders by LicenseInstance's natural ordering, and instances that compare as
        // equal collapse into one.
        return new TreeSet(v);
    }

    private TreeSet findLicensesInEffect(TreeSet licenses, Date effectiveDate)
    {
        TreeSet result = new TreeSet();

        Iterator it = licenses.iterator();
        while (it.hasNext()) {
            LicenseInstance l = (LicenseInstance)it.next();
            if (l.isValid(effectiveDate)) {
                result.add(l);
            }
        }

        return result;
    }

    private LicenseInstance findBestLicense(TreeSet licenses)
    {
        LicenseInstance best = null;
        Iterator it = licenses.iterator();
        while (it.hasNext()) {
            LicenseInstance l = (LicenseInstance)it.next();
            // The first candidate is compared against null. Which license wins rests on
            // isBetterThan, applied in the set's sorted order.
            if (l.isBetterThan(best))
                best = l;
        }
        return best;
    }

    public int getCurrentLicenseValue(String feature, String subFeature)
    {
        String logPrefix = "LicenseDatabase.getCurrentLicenseValue(" + feature + ", " + subFeature + "): ";
        LicenseInstance[] licenses = getCurrentAndNextLicenses(feature, subFeature, new Date());
        LicenseInstance currentLicense = licenses[0];

        // Stays 0 when no license is in effect now.
        int maxValue = 0;
        if (currentLicense != null) {
            maxValue = currentLicense.getValue();
        }

        logger.info(logPrefix + "returning: " + maxValue);

        return maxValue;
    }

    /**
     * Prints to standard output, not to the logger.
     */
    public void dumpDatabase()
    {
        System.out.println("-------------------------------");
        System.out.println("Licenses");
        System.out.println("-------------------------------");
        Iterator i = licenseTable.values().iterator();
        while (i.hasNext()) {
            LicenseInstance l = (LicenseInstance)i.next();
            System.out.println(l.toString());
        }
        System.out.println("-------------------------------");
        System.out.println("");
    }
}
