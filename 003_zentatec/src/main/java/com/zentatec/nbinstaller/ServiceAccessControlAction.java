/*
 * Reads the LotusNotes and LotusiNotes settings from the action's property list and writes each
 * one as a numeric access level to its UniConf key through the installer's client. Each setting
 * maps Disable, OnlyTrustedHosts or Enable to "0", "1" or "2", and is checked against a bit mask
 * of the levels that service permits. A missing setting leaves its key untouched. An unknown or
 * unpermitted setting, or a failed write, fails the action.
 */
package com.zentatec.nbinstaller;

import com.zentatec.uniconf.UniConfClient;
import com.zentatec.utils.PropertyList;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

// Action class that sets the UniConf keys controlling access to the Lotus Notes and Lotus iNotes services.
public class ServiceAccessControlAction extends InstallerAction
{
	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.ServiceAccessControlAction");
	
	private static final String PROP_LOTUS_NOTES = "LotusNotes";
	private static final String PROP_LOTUS_INOTES = "LotusiNotes";
	
	private static final String logPrefix = "ZentatecBlueInstaller: ServiceAccessControlAction: ";
	
	private UniConfClient client;
	
	public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
	{
		Properties props = propList.getSimpleProperties();
		
		client = nbi.getUniConfClient();
		
		// The && stops at the first failure, so a rejected LotusNotes setting leaves the iNotes
		// key unset. Notes permits only 0x06, so "Disable" is refused there: 0x06 & 0x01 = 0.
		return setServiceAccess(props, PROP_LOTUS_NOTES, "cfg/servers/notes", Option_OnlyTrustedHosts | Option_Enable) &&
				setServiceAccess(props, PROP_LOTUS_INOTES, "cfg/servers/web mail", Option_Disable | Option_OnlyTrustedHosts | Option_Enable);
	}
	
	private static final int Option_Disable = 0x01;
	private static final int Option_OnlyTrustedHosts = 0x02;
	private static final int Option_Enable = 0x04;
	
	private boolean setServiceAccess(Properties props, String service, String key, int validOptions)
	{
		String option = props.getProperty(service);
		
		if(option == null)
			return true;
		
		String value = null;
		int optionBit = 0;
		if(option.equalsIgnoreCase("Disable"))
		{
			value = "0";
			optionBit = Option_Disable;
		}
		else if(option.equalsIgnoreCase("OnlyTrustedHosts"))
		{
			value = "1";
			optionBit = Option_OnlyTrustedHosts;
		}
		else if(option.equalsIgnoreCase("Enable"))
		{
			value = "2";
			optionBit = Option_Enable;
		}
		
		// An unrecognised word leaves optionBit at 0, so it fails this mask test just as a refused
		// level does.
		if((validOptions & optionBit) == 0)
		{
			logger.severe(logPrefix + "Invalid option for '" + service + "': " + option);
			return false;
		}
		
		try
		{
			logger.info(logPrefix + "Setting access to service '" + service + "' to '" + option + "'");
			client.sendSet(key, value);
		}
		catch(IOException e)
		{
			logger.log(Level.SEVERE, "Error setting UniConf key: " + key + "=" + value, e);
			return false;
		}
		
		return true;
	}
}
