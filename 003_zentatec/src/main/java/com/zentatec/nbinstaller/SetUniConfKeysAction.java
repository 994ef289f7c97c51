package com.zentatec.nbinstaller;

import com.zentatec.uniconf.UniConfClient;
import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.io.IOException;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Recursively sets UniConf keys, relative to some path.
 */
public class SetUniConfKeysAction extends InstallerAction
{
	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.SetUniConfKeysAction");
	
	public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
	{
		UniConfClient client = nbi.getUniConfClient();
		if(client == null)
		{
			logger.severe("ZentatecBlueInstaller: UniConfClient unavailable - cannot continue!");
			return false;
		}
		
		return setKeys(propList, "", client);
	}
	
	// A non-empty keyPrefix gets a trailing '/' if it lacks one
	private boolean setKeys(PropertyList propList, String keyPrefix, UniConfClient client)
	{
		// For example, prefix "cfg/x" and name "y" give "cfg/x/y". The top-level empty prefix
		// stays empty, so top-level names are used as given.
		if(keyPrefix.length() > 0 && !keyPrefix.endsWith("/"))
			keyPrefix = keyPrefix + "/";
		
		ListIterator lit = propList.listIterator();
		
		while(lit.hasNext())
		{
			Property p = (Property)lit.next();
			
			if(p.getValue() instanceof String)
			{
				String key = keyPrefix + p.getName();
				
				String value = (String)p.getValue();
				
				// Resolve the value to its localized string
				value = propList.getLocalizedString(value);
				
				try
				{
					// The first failed set stops this list. Keys already sent stay set.
					client.sendSet(key, value);
				}
				catch(IOException e)
				{
					logger.log(Level.SEVERE, "ZentatecBlueInstaller: Error setting UniConf key: " + key + "=" + value, e);
					return false;
				}
			}
			else if(p.getValue() instanceof PropertyList)
			{
				// A sub-list adds its own name to the prefix. Values that are neither String nor
				// PropertyList are skipped. A failure in the sub-list stops this list too.
				if(!setKeys((PropertyList)p.getValue(), keyPrefix + p.getName(), client))
					return false;
			}
		}
		
		return true;
	}
}
