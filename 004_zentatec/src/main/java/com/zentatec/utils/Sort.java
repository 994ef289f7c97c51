/*
 * Sorts a string array in place using the default locale Collator and returns the same array. It
 * builds one CollationKey per string, sorts the keys, then writes each key's source string back.
 */
package com.zentatec.utils;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Static utility methods for sorting arrays.
 */
public class Sort {
    private static Logger logger = Logger.getLogger("com.zentatec.utils.Sort");

    public static String [] strings(String []strings)
    {
        Collator myCollator = Collator.getInstance();
        CollationKey []keys = new CollationKey[strings.length];

        for (int i=0; i<strings.length; i++)
        {
            keys[i] = myCollator.getCollationKey(strings[i]);
        }

        // Keys compare by collation order rather than by raw char values.
        Arrays.sort(keys);

        for (int i=0; i<strings.length; i++)
        {
            strings[i] = keys[i].getSourceString();
        }

        return strings;
    }
}
