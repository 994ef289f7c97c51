/*
 * Routes configuration-key change notifications from the key cache it extends to four overridable
 * hooks, and reads license, group and server-mode values from that cache. keyChanged lowercases
 * each key and picks a hook by prefix or exact match. For license and group keys it strips the
 * prefix and its separating slash before passing the name on. Subclasses override the empty hooks,
 * and the getters build full key paths from the same prefixes that keyChanged strips.
 */
package com.zentatec.licensing;

import com.zentatec.uniconf.UniConfKeyCacheAdapter;

import java.util.logging.Logger;

public abstract class UniConfLicenseChangeListener extends UniConfKeyCacheAdapter
{	
	private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfLicenseChangeListener");

	private static final String LicenseConfigPrefix = "licenses v2";
	private static final String GroupsPrefix = "cfg/groups";
	private static final String LicenseTestKey = "tmp/runlicensecheck";
	private static final String cfg_global_have_disk = "cfg/global/have disk";
	private static final String cfg_zentatec_activation = "cfg/zentatec/activation";
	
	/**
	 * getRequiredKeys hands out this array itself rather than a copy, so a caller that changes it
	 * changes it here too.
	 */
	private String[] requiredKeys = 
		{
			LicenseTestKey,
			GroupsPrefix + "/*",
			LicenseConfigPrefix + "/*",
			cfg_global_have_disk,
			cfg_zentatec_activation
		};

	public String[] getRequiredKeys()
	{
		return requiredKeys;
	}

	// Convenience methods for getting keys from license cache
	public String[] getAllLicensingKeys()
	{
		return getKeysAndRemovePrefix(LicenseConfigPrefix);
	}

	// returns the value of the specified key, "" if the
	// key does not exist.
	public String getLicensingKeyValue(String licenseName)
	{
		return getKeyValue(LicenseConfigPrefix + "/" + licenseName, "");
	}

	public String[] getAllGroups()
	{
		return getKeysAndRemovePrefix(GroupsPrefix);
	}

	public String getGroupMembers(String groupName)
	{
		return getKeyValue(GroupsPrefix + "/" + groupName, "");
	}

	// This is where the uniconf messages have been dispatched.
	public void keyChanged(String key, String value)
	{
		// Lowercasing lets mixed-case keys match the all-lowercase constants below, and the names
		// passed to the hooks come out lowercased as well.
		key = key.toLowerCase();

		if (key.startsWith(LicenseConfigPrefix))
		{
			// Requires at least one character after the prefix and slash: "licenses v2/pro" (15
			// chars, more than 12) yields "pro", while "licenses v2/" alone calls no hook.
			if(key.length() > LicenseConfigPrefix.length()+1)
				licenseChanged(key.substring(LicenseConfigPrefix.length()+1), value);
		}
		else if(key.startsWith(GroupsPrefix))
		{
			if(key.length() > GroupsPrefix.length()+1)
				groupChanged(key.substring(GroupsPrefix.length()+1), value);
		}
		else if(key.startsWith(LicenseTestKey))
		{
			// Matched with startsWith, so any key beginning with the test key fires this hook, and
			// the value is not passed on.
			testKeyChanged();
		}
		else if (key.equals(cfg_global_have_disk) || key.equals(cfg_zentatec_activation))
		{
			serverModeChanged();
		}
	}

	protected void licenseChanged(String licenseName, String value)
	{
		;
	}

	protected void groupChanged(String groupName, String value)
	{
		;
	}
	protected void testKeyChanged()
	{
		;
	}

	protected void serverModeChanged()
	{
		;
	}

	/**
	 * Checks run in a fixed order and the first failing test decides: 0 while any required key is
	 * missing, 2 when have disk is false, 1 when activation is empty, and 3 otherwise.
	 */
	public int getServerMode() {
		if (!areAllKeysAvailable())
			return 0;
		if (getKeyValue(cfg_global_have_disk, false) == false)
			return 2;
		if (getKeyValue(cfg_zentatec_activation, "").length() == 0)
			return 1;
		return 3;
	}

	private String[] getKeysAndRemovePrefix(String prefix)
	{
			String[] fullKeys = getKeysStartingWith(prefix);
      String[] keys = new String[fullKeys.length];

			// Strip off prefix.
			for (int i = 0; i < fullKeys.length; i++) 
				if (fullKeys[i].length() >= prefix.length()+1)
				{
				    // Drops the prefix and its slash: with prefix "cfg/groups" (10 chars),
				    // "cfg/groups/admins" becomes "admins". An entry shorter than the prefix
				    // length plus one stays null in the result.
				    keys[i] = fullKeys[i].substring(prefix.length()+1);
				}

				return keys;
			}
}
