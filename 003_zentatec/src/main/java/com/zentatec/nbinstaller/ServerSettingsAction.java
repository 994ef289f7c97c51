package com.zentatec.nbinstaller;

import com.zentatec.uniconf.UniConfKeyCacheAdapter;
import com.zentatec.utils.AddonProperties;
import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.io.IOException;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ServerSettings action - extracts and/or modifies the server's configuration
 */

public class ServerSettingsAction extends InstallerAction
{
  private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.ServerSettingsAction");

  /**
   * Processes the "ServerSettings" action.
   *
   * @param propList The PropertyList corresponding to the ServerSettings action, which contains a number
   *                 of sub-actions, such as e.g. "Grant"
   * @param nbi ZentatecBlueInstaller object in context
   * @return true if installation should continue, false if it should be halted.
   */
  public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
  {
    for ( ListIterator lit = propList.listIterator(); lit.hasNext(); )
    {
      Property p = (Property)lit.next();

      // Only nested "Grant" entries are acted on; other sub-actions are skipped.
      if (!(p.getValue() instanceof PropertyList))
        continue;

      PropertyList pl = (PropertyList)p.getValue();

      if (p.getName().equals("Grant"))
        if (!grantPermissions(pl, nbi))
          return false;
    }

    return true;
  }

  /**
   * Grants server permissions to another user without requiring usage of the Administration client.
   * This is done by changing the corresponding entry in the relevant uniconf key.
   *
   * @param propList PropertyList containing settings under the "Grant" action.  This contains the
   *                 following properties:
   *                 "What" - what type of list to grant
   *                 "Who" - list of names to be added to the list
   *                 "SpaceDelimitedList" - true if the list in the given item should be parsed as
   *                                        a space-delimited list
   *                                        (otherwise it's a semicolon-delimited list)
   * @param nbi ZentatecBlueInstaller object in context
   * @return true on success, false on failure
   */

  private boolean grantPermissions(PropertyList propList, ZentatecBlueInstaller nbi)
  {
    Properties props = propList.getSimpleProperties();
    String what = props.getProperty("What", "");
    String who = props.getProperty("Who", "");
    boolean spaceDelimitedList = props.getProperty("SpaceDelimitedList", "false").equals("true");

    // E.g. an add-on named X with What "admins" gives "cfg/X/serversettings/grant/admins"; an
    // empty What leaves the key ending in "grant/".
    String key = "cfg/" + AddonProperties.getAddonName() + "/serversettings/grant/" + what;

    // Waits up to 10 seconds for the current value.
    UniConfKeyCacheAdapter kc = nbi.getUniConfClient().synchronousFetch(new String [] { key }, 10*1000L);

    if (!kc.areAllKeysAvailable())
    {
      logger.severe("ZentatecBlueInstaller: Failed to get UniConf key for '" + what + "' - could not grant permissions to '" + who + "'");
      return false;
    }

    Vector v = new Vector();

    // Existing names go in first, so their order is kept and new names are appended after them.
    splitNamesListIntoVector(kc.getKeyValue(key, ""), spaceDelimitedList, v);
    // Who is always parsed as semicolon-delimited; SpaceDelimitedList affects only the stored
    // value and how the output is joined.
    splitNamesListIntoVector(who, false, v);

    // okay, now push the set of names

    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < v.size(); ++i)
    {
      if (i > 0)
        sb.append(spaceDelimitedList ? ' ' : ';');
      sb.append(v.elementAt(i).toString());
    }

    String value = sb.toString();

    try
    {
      logger.info("ZentatecBlueInstaller: Granting " + what + " to " + who);
      // The whole merged list is sent, not just the added names.
      nbi.getUniConfClient().sendSet(key, value);
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, "ZentatecBlueInstaller: Error granting " + what + " to " + who, e);
      return false;
    }

    return true;
  }

  /**
   * Splits the given list of names into the given vector.  Duplicate names
   * are not added to the vector.
   *
   * @param list List of names to split (space or semicolon delimited)
   * @param spaceDelimited True if the names in the list are delimited by spaces,
   *                       otherwise they are delimited by semicolons
   * @param v Vector to add the list to - duplicates are ignored.
   */

  private void splitNamesListIntoVector(String list, boolean spaceDelimited, Vector v)
  {
    // Splitting on single spaces yields empty strings for runs of spaces, and an empty list yields
    // one empty string; both are skipped below.
    String [] names = spaceDelimited ? list.split(" ") : list.split("\\s*;\\s*");

    for (int i = 0; i < names.length; ++i)
    {
      String name = names[i];

      if (name == null)
        continue;

      name = name.trim();

      // Names are compared after trimming and are case-sensitive, so "A" and "a" are both kept.
      if (name.length() <= 0 || v.contains(name))
        continue;

      v.add(name);
    }
  }
}
