/*
 * Answers license status queries by forwarding the keys to the license manager destination through
 * the inherited callFunction and unboxing the Integer reply to int.
 */
package com.ibm.lf.cadk.license;

import com.ibm.lf.cadk.core.CadkException;
import com.ibm.lf.cadk.core.CadkInstantiationException;
import com.ibm.lf.cadk.core.Manager;

public final class LicenseManagerImpl extends Manager implements LicenseManager {

	private final String licpath = "/com/ibm/lfcore/licensemgr";
	private final String licdest = "com.ibm.lfcore.licensemgr";
	
	public LicenseManagerImpl() throws CadkInstantiationException 
	{
		super();
	}
	
	
	public int getLicenseValue(String addon_id, String key2) throws CadkException {
		
		
		// Both keys travel in one GetVersionTwoParams argument, and an Integer zero is passed as
		// the result value.
		return (Integer) callFunction(licdest, licpath,"GetVersionTwoValue", new GetVersionTwoParams(addon_id,key2), new Integer(0));
	}
	
	public int getLicenseValue(String key1) throws CadkException {
		
		
		return (Integer) callFunction(licdest, licpath,"GetVersionOneValue", key1, new Integer(0));
	}
	

}
