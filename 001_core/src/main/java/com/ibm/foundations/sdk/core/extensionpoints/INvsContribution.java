package com.ibm.foundations.sdk.core.extensionpoints;

import java.io.InputStream;

/**
 * Contribution for the Foundations NVS contribution extension point
 *
 */
public interface INvsContribution {
	
	public static final String copyright = "(C) Copyright Example Software 2010."; //$NON-NLS-1$
	
	/**
	 * Returns the NVS id
	 * @return
	 */
	public String getNvsId();
	
	/**
	 * Returns the NVS title
	 * @return
	 */
	public String getNvsTitle();
	/**
	 * Returns stream for the NVS image
	 * @return
	 */
	public InputStream getNvsImageInputStream();
	/**
	 * Returns the file name of the NVS image
	 * @return 
	 */
	public String getNvsImageName();
	
	/**
	 * Returns a stream for the NVS configuration script
	 * @return
	 */
	public InputStream getConfigurationScript();

	/**
	 * Returns the file name of the NVS configuration script
	 * @return
	 */
	public String getConfigurationScriptName();
	
	/**
	 * Returns the defined wvauto properties contributor class for this NVS. Is not guaranteed to return a value.
	 * @return
	 */
	public IWvautoPropertiesContributor getWvautoPropertiesContributorClass();
}
