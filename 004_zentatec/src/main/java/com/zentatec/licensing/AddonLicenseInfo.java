/*
 * Holds a fixed snapshot of one add-on's licensing state: its definition, the current and next
 * license instances, a server mode and a license value chosen at construction. Feature, subfeature
 * and trial or production limits are delegated to the definition. License dates and flags are
 * delegated to one of the two instances, with false or null returned when that instance is absent.
 * The constructor is package-private, so only code in this package builds these.
 */
package com.zentatec.licensing;

import java.util.Date;
import java.util.logging.Logger;

public class AddonLicenseInfo
{
    private static Logger logger = Logger.getLogger("com.zentatec.licensing.AddonLicenseInfo");

    private final AddonLicenseDefinition    addonLicenseDefinition;

    // These could be null.
    private final LicenseInstance           currentLicenseInstance;
    private final LicenseInstance           nextLicenseInstance;

    /**
     * Meant to hold one of the ServerMode_ constants below, but the constructor does not check the
     * range.
     */
    private final int serverMode;

    /**
     * Set once when the snapshot is built. It does not follow later changes to the license store.
     */
    private final int currentLicenseValue;

    public static final int ServerMode_Unknown = 0;
    public static final int ServerMode_Trial = 1;
    public static final int ServerMode_TrialExpired = 2;
    public static final int ServerMode_Production = 3;

    /**
     * Either instance argument may be null. The "exists" methods and the null-guarded getters rely
     * on that; nothing here rejects nulls.
     */
    AddonLicenseInfo(AddonLicenseDefinition addonLicenseDefinition, LicenseInstance currentLicenseInstance,
                     LicenseInstance nextLicenseInstance, int serverMode, int currentLicenseValue)
    {
        this.addonLicenseDefinition = addonLicenseDefinition;
        this.currentLicenseInstance = currentLicenseInstance;
        this.nextLicenseInstance = nextLicenseInstance;
        this.serverMode = serverMode;
        this.currentLicenseValue = currentLicenseValue;
    }

    public final String getFeature()
    {
        return addonLicenseDefinition.getFeature();
    }

    public final String getSubFeature()
    {
        return addonLicenseDefinition.getSubFeature();
    }

    public final int getServerMode()
    {
        return serverMode;
    }

    public final Date getInstallationDate()
    {
        // A new Date is built from the definition's millisecond value on each call, so changing
        // the returned Date leaves the definition alone. A definition whose installation date is
        // still 0 yields the 1970 epoch.
        return new Date(addonLicenseDefinition.getInstallationDate());
    }

    public final int getDaysInTrialMode()
    {
        return addonLicenseDefinition.getDaysInTrialMode();
    }

    public final int getValueInTrialMode()
    {
        return addonLicenseDefinition.getValueInTrialMode();
    }

    public final int getUnlicensedDaysInProductionMode()
    {
        return addonLicenseDefinition.getUnlicensedDaysInProductionMode();
    }

    public final int getUnlicensedValueInProductionMode()
    {
        return addonLicenseDefinition.getUnlicensedValueInProductionMode();
    }

    public final int getLicenseValue()
    {
        return currentLicenseValue;
    }

    public final boolean currentLicenseExists()
    {
        return (currentLicenseInstance != null);
    }

    public final boolean isCurrentLicensePerpetual()
    {
        // A missing current license reads as not perpetual. Callers must use currentLicenseExists
        // to tell "absent" apart from "time-limited".
        return (currentLicenseInstance == null ? false : currentLicenseInstance.isPerpetual());
    }

    public final Date getCurrentLicenseStartDate()
    {
        return (currentLicenseInstance == null ? null : currentLicenseInstance.getStartDate());
    }

    public final Date getCurrentLicenseExpiryDate()
    {
        return (currentLicenseInstance == null ? null : currentLicenseInstance.getExpiryDate());
    }

    public final Date getCurrentLicenseEffectiveExpiryDate()
    {
        return (currentLicenseInstance == null ? null : currentLicenseInstance.getEffectiveExpiryDate());
    }

    /**
     * The next-license getters mirror the current-license ones, with the same null handling.
     */
    public final boolean nextLicenseExists()
    {
        return (nextLicenseInstance != null);
    }

    public final boolean isNextLicensePerpetual()
    {
        return (nextLicenseInstance == null ? false : nextLicenseInstance.isPerpetual());
    }

    public final Date getNextLicenseStartDate()
    {
        return (nextLicenseInstance == null ? null : nextLicenseInstance.getStartDate());
    }

    public final Date getNextLicenseExpiryDate()
    {
        return (nextLicenseInstance == null ? null : nextLicenseInstance.getExpiryDate());
    }

    public final Date getNextLicenseEffectiveExpiryDate()
    {
        return (nextLicenseInstance == null ? null : nextLicenseInstance.getEffectiveExpiryDate());
    }
}
