package com.zentatec.utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Utility methods for dealing with ISO codes
 * such as country and language codes.
 */
public class ISOCodes {
    private static Logger logger = 
        Logger.getLogger("com.zentatec.utils.ISOCodes");
    
    private static HashSet countryCodes;
    private static HashSet languageCodes;

    /**
     * Returns <code>true</code>
     * if the given value is an ISO country code.
     * <b>This is case-sensitive.</b>
     */
    public static boolean isISOCountryCode(String s) {
        // The set is built on first use and reused afterwards.
        if (countryCodes == null) {
            countryCodes =
                Convert.arrayToHashSet(Locale.getISOCountries());
        }

        // Exact match: Locale gives uppercase country codes, so "US" matches and "us" does not.
        return(countryCodes.contains(s));
    }

    /**
     * Returns <code>true</code>
     * if the given value is an ISO language code.
     * <b>This is case-sensitive.</b>
     */
    public static boolean isISOLanguageCode(String s) {
        if (languageCodes == null) {
            languageCodes =
                Convert.arrayToHashSet(Locale.getISOLanguages());
        }

        // Locale gives lowercase language codes, so "en" matches and "EN" does not.
        return(languageCodes.contains(s));
    }
}
