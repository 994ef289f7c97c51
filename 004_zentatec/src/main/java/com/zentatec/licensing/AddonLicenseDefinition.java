/*
 * Extends the base license definition with one extra value, a subfeature. It is read from a
 * definition file's properties after the base fields, and it is written back only in the non-zero
 * file format.
 */
package com.zentatec.licensing;

import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

public class AddonLicenseDefinition
    extends LicenseDefinition
{
    private static Logger logger = Logger.getLogger("com.zentatec.licensing.AddonLicenseDefinition");

    private String subfeature;

    public boolean readFrom(File defFile, Properties props)
    {
        // The base class parses first. If it rejects the file, the subfeature is never read.
        if (!super.readFrom(defFile,props))
            return false;
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            String val = props.getProperty(key);
            // Keys match without regard to case, so "subfeature" also sets the value.
            if (key.equalsIgnoreCase("SubFeature")) {
                setSubFeature(val);
            }
        }
        return true;
    }

    public boolean writeTo(PrintStream out, boolean writeFileVersionZero)
    {
        if (!super.writeTo(out,writeFileVersionZero))
            return false;

        // The version-zero format has no SubFeature entry, so the value is left out there.
        if (!writeFileVersionZero) {
            putKeyValue(out, "SubFeature", subfeature, writeFileVersionZero);
        }

        return true;
    }

    public void setSubFeature(String subfeature)
    {
        this.subfeature = subfeature;
    }

    public String getSubFeature()
    {
        return subfeature;
    }

    public String toString()
    {
        return "AddonLicenseDefinition: " + super.toString() + " subfeature: " + subfeature;
    }
}
