/*
 * Describes an application feature whose access is split by user groups. Each group is either
 * licensed, and mapped to a subfeature name, or unlicensed. readFrom lets the base class parse the
 * common fields and then reads the group entries, which may span several lines. It then adds every
 * path segment not yet classified to the unlicensed set, unless the old single-group layout is
 * detected. writeTo emits the old or the new format, and the query methods answer group lookups
 * for LicenseDatabaseWithDefinitions.
 */
package com.zentatec.licensing;

import com.zentatec.utils.Convert;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppStartLicenseDefinition
    extends LicenseDefinition
{
    private static Logger logger = Logger.getLogger("com.zentatec.licensing.AppStartLicenseDefinition");

    private boolean enforceacl;
    private boolean disabled;
    /**
     * Groups in file order, which may be slash-separated paths. Duplicates are kept.
     */
    private final Vector groups = new Vector();
    /**
     * Maps a group name to a subfeature name. A later entry for the same group replaces the
     * earlier one.
     */
    private final Hashtable licensedGroups = new Hashtable();
    /**
     * A sorted set, so unlicensed groups come out in alphabetical order and duplicates collapse.
     */
    private final TreeSet unlicensedGroups = new TreeSet();

    public boolean readFrom(File defFile, Properties props)
    {
        if (!super.readFrom(defFile,props))
            return false;
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            // One property value may hold several entries separated by newlines, and each is
            // handled on its own. For example, a Group value "a\nb" adds both a and b.
            String[] vals = props.getProperty(key).split("\n");
            for (int v = 0; v < vals.length; v++) { String val = vals[v];
            if (key.equalsIgnoreCase("EnforceACL")) {
                // Any value other than exactly "false" turns enforcement on, including "False" and
                // "no".
                setEnforceACL(!"false".equals(val));
            } else if (key.equalsIgnoreCase("Group")) {
                addGroup(val);
            } else if (key.equalsIgnoreCase("LicensedGroup")) {
                // "sales" maps group sales to subfeature sales, and "sales pro" maps sales to pro.
                // Three or more space-separated words are logged and skipped.
                String[] parts = val.split(" ");
                if (parts.length == 1) {
                    addLicensedGroup(val, val);
                } else if (parts.length == 2) {
                    addLicensedGroup(parts[0], parts[1]);
                } else {
                    logger.log(Level.WARNING, defFile + ": ignoring improperly formatted LicenseGroup definition: '" + val + "'");
                }
            } else if (key.equalsIgnoreCase("UnlicensedGroup")) {
                addUnlicensedGroup(val);
            }
            }
        }

        // Must run after every entry is read, because the special case depends on both group sets
        // still being empty.
        if (!checkSpecialCaseForExtraFax()) {

            /* Now we need to scan through the groups and see if any aren't mentioned
               in those grouped into "LicensedGroup" or "UnlicensedGroup".  If they aren't
               mentioned in either, add this group as an "UnlicensedGroup".  Note that
               subgroups are separated by a "/", for example: subgroup1/subgroup2/group1

               Iterate over the hierarchy of subgroups and see if any of the subgroups
               are licensed or not.
            */
            it = groups.iterator();
            while (it.hasNext()) {
                String group = (String) it.next();
                // Each segment is classified on its own. For "a/b/c", each of a, b and c joins the
                // unlicensed set unless it is already licensed or unlicensed.
                String[] gParts = group.split("/");
                for (int x = 0; x < gParts.length; x++) {
                    String thisGroup = gParts[x];
                    if (!licensedGroups.containsKey(thisGroup) &&
                            !unlicensedGroups.contains(thisGroup)) {
                        unlicensedGroups.add(thisGroup);
                    }
                }
            }
        }

        return true;
    }

    public boolean writeTo(PrintStream out, boolean writeFileVersionZero)
    {
        if (!super.writeTo(out,writeFileVersionZero))
            return false;

        // Version-zero output has only EnforceACL and Group lines. The feature name is the
        // EnforceACL value, and the names of the licensed groups, in Hashtable order, are the
        // Group entries. Subfeature mappings and unlicensed groups are not written.
        if (writeFileVersionZero) {
            if (enforceacl) {
                putKeyValue(out, "EnforceACL", getFeature(), writeFileVersionZero);
            }
            Enumeration e = licensedGroups.keys();
            while (e.hasMoreElements()) {
                String group = (String)e.nextElement();
                putKeyValue(out, "Group", group, writeFileVersionZero);
            }
        } else {
            // Written as "true" or "false", which readFrom turns back into the same flag.
            putKeyValue(out, "EnforceACL", "" + enforceacl, writeFileVersionZero);
            Iterator it = groups.iterator();
            while (it.hasNext()) {
                String group = (String)it.next();
                putKeyValue(out, "Group", group, writeFileVersionZero);
            }

            Enumeration e = licensedGroups.keys();
            while (e.hasMoreElements()) {
                String group = (String)(e.nextElement());
                String subFeature = (String)(licensedGroups.get(group));
                // Each pair is written as "group subFeature", the two-word form that readFrom
                // splits back apart.
                putKeyValue(out, "LicensedGroup", group + " " + subFeature, writeFileVersionZero);
            }
            // Written from the set as filled by readFrom, so segments that were unlicensed only
            // implicitly become explicit UnlicensedGroup entries in the file.
            it = unlicensedGroups.iterator();
            while (it.hasNext()) {
                String group = (String)it.next();
                putKeyValue(out, "UnlicensedGroup", group, writeFileVersionZero);
            }
        }

        return true;
    }

    public boolean isGroupLicensed(String group)
    {
        return licensedGroups.containsKey(group);
    }

    public boolean isGroupUnlicensed(String group)
    {
        return (licensedGroups.containsKey(group) || unlicensedGroups.contains(group));
    }

    public boolean isGroupInFeature(String group)
    {
        // A group belongs to this feature when it appears in either set.
        // LicenseDatabaseWithDefinitions uses this to find the definition for a group.
        return (licensedGroups.containsKey(group) || unlicensedGroups.contains(group));
    }

    public String getSubfeatureForLicensedGroup(String group)
    {
        // Returns null when the group is not licensed, which callers treat as "no license".
        return (String)(licensedGroups.get(group));
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setEnforceACL(boolean enforceacl)
    {
        this.enforceacl = enforceacl;
    }

    public boolean getEnforceACL()
    {
        return enforceacl;
    }

    public void addGroup(String group)
    {
        groups.add(group);
    }

    public Iterator getGroupsIterator()
    {
        return groups.iterator();
    }

    public void addLicensedGroup(String group, String subFeature)
    {
        licensedGroups.put(group, subFeature);
    }

    public void addUnlicensedGroup(String group)
    {
        unlicensedGroups.add(group);
    }

    /**
     * Applies only when no LicensedGroup or UnlicensedGroup entries were read and exactly one
     * Group without a slash was given. That group is then licensed under a subfeature of its own
     * name. Returning true makes readFrom skip filling in the unlicensed set.
     */
    private boolean checkSpecialCaseForExtraFax()
    {
        if ((licensedGroups.size()<=0) && (unlicensedGroups.size()<=0)) {
            // check if we are an old-style extrafax definition file.
            if (groups.size()==1) {
                String group = (String)(groups.elementAt(0));
                if (group.indexOf('/')<0) {
                    logger.info("AppStartLicenseDefinition: Detected ExtraFax special case.");
                    licensedGroups.put(group, group);
                    return true;
                }
            }
        }
        return false;
    }

    public String toString()
    {
        return "AppStartLicenseDefinition: " + super.toString() +
            " enforceacl: " + enforceacl + " groups: " + Convert.vectorToString(groups) +
            " licensed groups: " + licensedGroups + " unlicensed groups: " + unlicensedGroups;
    }
}
