package com.ibm.foundations.sdk.core.extensionpoints;

/**
 * This interface represents the functionality provided by a contribution to the product contributions extension point.
 * 
 */
public interface IIBMProductContribution {
	
	/**
	 * Fields declared in an interface are implicitly public, static and final. Every implementing
	 * class therefore inherits this constant.
	 */
	public static final String copyright = "(C) Copyright Example Software 2010."; //$NON-NLS-1$
	
	/**
	 * Returns the id for the product
	 * @return
	 */
	public String getID();
	
	/**
	 * Returns a human readable name for this product
	 * @return
	 */
	public String getDisplayName();
	
	/**
	 * Returns the name used to connect it with its own code 
	 * @return
	 */
	public String getCodeName();
	
	/**
	 * Returns the version code
	 * @return
	 */
	public String getCodeVersion();
	
	/**
	 * Returns a human readable version string
	 * @return
	 */
	public String getDisplayVersion();
	
	
	/**
	 * Returns the defined product name
	 * @return
	 */
	public String getProductName();
	
}
