package com.zentatec.maintenance;

import com.zentatec.uniconf.UniConfKeyCacheAdapter;
import com.zentatec.utils.AddonProperties;

import java.util.logging.Logger;

/**
 * This listener monitors changes to UniConf keys related to the mail log reports:
 * - history period 
 * - maillog members
 */

public class UniConfMaintenanceListener extends UniConfKeyCacheAdapter 
{
	  
	protected static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfMaintenanceListener"); 
	
	/**
	 * This is evaluated once at class load and falls back to the literal "unknown" when no addon
	 * ID is set.
	 */
	protected static final String ADDONID = (AddonProperties.getAddonID() == null ? "unknown" : AddonProperties.getAddonID());

	protected static final String MAILLOG_RETENTION_PERIOD = "cfg/addons/"+ADDONID+"/mail log retention period";
	protected static final String MAILLOG_GROUP = "cfg/groups/maillog";
	/*
	 * Use this to ensure that the keys that we want are listed in every required keys
	 * call. That way we wont ignore them if they already exist in the local copy of 
	 * UniConf.
	 */
    private String[] requiredKeys = {
    		MAILLOG_GROUP
    	};
 
    String m_maillogMembers;
	
    MaintenancePlugin.ScheduledGroup m_group;
    
	public UniConfMaintenanceListener(MaintenancePlugin.ScheduledGroup group) {
		m_group = group;
	}
    
    public String[] getRequiredKeys() 
    {
    	return requiredKeys;
    }
    
    public synchronized void keyChanged(String key, String value) 
    {
    	if (m_group == null) return;
    	logger.info("UniConfMaintenanceListener: keyChanged called. key: "+key+" value: "+value);
    	// Keys match case-insensitively. Changes to any other key are ignored, as are all changes
    	// while no group is set.
    	if (key.equalsIgnoreCase(MAILLOG_GROUP)) {
    		m_maillogMembers = value;
    	}
    }
    
    public synchronized void allKeysAvailable()
    {
    	// This reloads the value from the key cache, replacing any value set earlier by
    	// keyChanged.
    	m_maillogMembers = getKeyValue(MAILLOG_GROUP);
		logger.info("UniConfMaintenanceListener: maillog group members: "+m_maillogMembers);
    }
    
    public synchronized String getMaillogMembers() { return m_maillogMembers; }
}
