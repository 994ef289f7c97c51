package com.zentatec.nitixblue;

import com.zentatec.endpoint.ServiceEndpointManager;
import com.zentatec.licensing.AddonLicenseInfo;
import com.zentatec.licensing.LicenseInstance;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.uniconf.UniConfGlobalEmailSetup;

import java.util.TreeSet;

/**
 * Services the NDC daemon passes to each plugin's initialize and terminate.
 */
public interface NDCContext
{
	/**
	 * IdbNDCPlugin keeps this client and registers its IDB change listener on it.
	 */
	public UniConfClient getUniConfClient();
	
	public UniConfGlobalEmailSetup getUniConfGlobalEmailSetup();
	
	// *** Scheduled Tasks Items ***
	
	public void addScheduledTask(ScheduledTask task);
	
	// *** Miscellaneous Items ***
	
	public String getServerName();
	
	public String getOrganizationName();
	
	public String getDominoDomainName();
	
	public String getDominoMailDomainName();
	
	public boolean broadcastEvent(String eventName, Object[] eventParams);
	
	// *** ServiceEndpointManager Objects ***
	
	public ServiceEndpointManager getServiceEndpointManager();
	
	// *** LicenseInstance Objects	
	
	public int getAddonLicenseValue(String productName, String addonName);
	
	public AddonLicenseInfo getAddonLicenseInfo(String productName, String addonName);
	
	public void addLicenseInstance(LicenseInstance k);
	
	/**
	 * Removes a license instance object.
	 */
	public void removeLicenseInstance(LicenseInstance k);
	
	/**
	 * @param id id of the license instance to remove
	 */
	public void removeLicenseInstance(String id);
	
	/**
	 * @return the LicenseInstance objects that match the given productName and addonName
	 */
	public TreeSet getLicenseInstances(String productName, String addonName);
}
