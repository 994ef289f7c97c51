package com.ibm.lf.cadk.license;

import com.ibm.lf.cadk.core.CadkException;

/**
 * Callers get a raw int status with no named constants here, so any check against it must use the
 * numbers the implementation actually returns.
 */
public interface LicenseManager {

	/*
	 * This interface contains methods for getting the status of electronic license
	 * There are two methods for getting the status version one/version two
	 * Version one takes a single key, version two takes two keys.
	 * Both return a single value denoting the status of the license.
	 */
	
	
	/**
	 * This Method returns the status of the license using two keys.
	 * @param key1 First key.
	 * @param key2 Second key.
	 * @return This function return an integer denoting the status of the license i.e. does it exist or not.
	 * @throws CadkException
	 */
	public int getLicenseValue(String key1,String key2) throws CadkException;
	
	/**
	 * This Method returns the status of the license using a single key.
	 * @param key The key.
	 * @return This function return an integer denoting the status of the license i.e. does it exist or not.
	 * @throws CadkException
	 */
	
	public int getLicenseValue(String key) throws CadkException;
	
}
