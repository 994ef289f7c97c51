package com.ibm.foundations.sdk.core.extensionpoints;

import com.ibm.foundations.sdk.core.FoundationsCorePlugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;

/**
 * Implementation of the contribution object returned by the foundations NVS contribution extension point
 *
 */
public class NvsContributionImpl implements INvsContribution {
	
	public static final String copyright = "(C) Copyright Example Software 2010."; //$NON-NLS-1$
	
	/** Location of the script needed to configure the NVS */
	private String configurationScriptLocation;
	/** Location of the image used for the NVS */
	private String nvsImageLocation;
	
	/** Bundle made available by the extension point */
	private Bundle bundle;
	
	/** NVS id for the contribution */
	private String nvsId;
	/** NVS title for the contribution */
	private String nvsTitle;
	
	/**
	 * Null when the contribution declared no contributor class or the class could not be created.
	 */
	private IWvautoPropertiesContributor wvautoPropertiesContributor;
	
	public NvsContributionImpl(){
		
	}

	/** 
	 * {@inheritDoc}
	 */
	public InputStream getConfigurationScript() {
		return this.getStreamForResource(this.getConfigurationScriptLocation());
	}

	/** 
	 * {@inheritDoc}
	 */
	public InputStream getNvsImageInputStream() {
		return this.getStreamForResource(this.getNvsImageLocation());
	}
	
	/**
	 * Returns an input stream for the provided location in the bundle
	 * @param targetFile
	 * @return
	 */
	private InputStream getStreamForResource(String targetFile) {
		// The caller owns the returned stream and must close it. Null is returned, never an
		// exception, when the bundle is null or the path is not found.
		InputStream toReturn = null;
		try{
			// Bundle.getEntry returns null for a path missing from the bundle. The openStream call
			// below then throws, and the broad catch turns that into a logged null result.
			URL scriptURL = this.getBundle().getEntry(targetFile);
			toReturn = scriptURL.openStream();
		}catch(Exception e){
			//something funky happened, cleanup the stream
			if(toReturn != null){
				try{
					toReturn.close();
				}catch(Exception streamException){
					//No-op
				}
			}
			toReturn = null;
			FoundationsCorePlugin.getDefault().logException(e);
		}
		return toReturn;
	}

	/** 
	 * {@inheritDoc}
	 */
	public String getNvsImageName() {
		// File is used only to take the last path segment, so "images/nvs.png" gives "nvs.png". A
		// null image location makes the File constructor throw NullPointerException.
		return new File(this.getNvsImageLocation()).getName();
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public String getConfigurationScriptName() {
		// Same rule as getNvsImageName: the last path segment of the configuration script
		// location, and a null location throws NullPointerException.
		return new File(this.getConfigurationScriptLocation()).getName();
	}

	/**
	 * Returns the NVS id
	 * @return
	 */
	public String getNvsId() {
		return nvsId;
	}
	
	/**
	 * Set the NVS id
	 * @param nvsId
	 */
	public void setNvsId(String nvsId) {
		this.nvsId = nvsId;
	}

	/**
	 * Returns the NVS title
	 * @return
	 */
	public String getNvsTitle() {
		return nvsTitle;
	}
	/**
	 * Set the NVS title
	 * @param nvsTitle
	 */
	public void setNvsTitle(String nvsTitle) {
		this.nvsTitle = nvsTitle;
	}

	/**
	 * Returns the location to the configuration script within the OSGI bundle
	 * @return
	 */
	public String getConfigurationScriptLocation() {
		return configurationScriptLocation;
	}

	/**
	 * Set the location to the configuration script within the OSGI bundle
	 * @param configurationScriptLocation
	 */
	public void setConfigurationScriptLocation(String configurationScriptLocation) {
		this.configurationScriptLocation = configurationScriptLocation;
	}

	/**
	 * Returns the location to the image within the OSGI bundle
	 * @return
	 */
	public String getNvsImageLocation() {
		return nvsImageLocation;
	}

	/**
	 * Sets the location to the image within the OSGI bundle
	 * @param nvsImageLocation
	 */
	public void setNvsImageLocation(String nvsImageLocation) {
		this.nvsImageLocation = nvsImageLocation;
	}

	/**
	 * Returns the bundle the resouces are located in for this contribution
	 * @return
	 */
	public Bundle getBundle() {
		return bundle;
	}
	/**
	 * Sets the bundle the resouces are located in for this contribution
	 * @param bundle
	 */
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Despite the name, this returns the created contributor instance, not a Class object.
	 */
	public IWvautoPropertiesContributor getWvautoPropertiesContributorClass() {
		return wvautoPropertiesContributor;
	}

	public void setWvautoPropertiesContributorClass(
			IWvautoPropertiesContributor wvautoPropertiesContributorClass) {
		this.wvautoPropertiesContributor = wvautoPropertiesContributorClass;
	}

}
