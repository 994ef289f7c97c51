package com.ibm.lf.cadk.core;

/**
 * Provides methods for controlling and configuring system services.
 */
public interface BaseService {
	/**
	 * Disable this service.
	 * <p>
	 * This method sends a method call to disable this service.
	 *
	 * @throws CadkException                       If there's an internal problem
	 *                                             disabling the service.
	 */
	void disableService() throws CadkException;
	/**
	 * Set a service setting.
	 * <p>
	 * This method sends a method call to set the service setting.
	 * @param setting		The setting to use with this service.
	 *
	 * @throws CadkException                       If there's an internal problem
	 *                                             setting the service setting.
	 */
	void setServiceSetting(ServiceSetting setting) throws CadkException;
	/**
	 * Returns the current service setting. i.e. if the service is enabled or not.
	 * <p>
	 * This method sends a method call to get the service setting.
	 *
	 * @return a ServiceSetting containing the current state of the service setting.
	 * @throws CadkException                       If there's an internal problem
	 *                                             getting the service setting.
	 */
	ServiceSetting getServiceSetting() throws CadkException;
	/**
	 * Restarts this service.
	 * <p>
	 * This method sends a method call to restart this service.
	 *
	 * @throws CadkException                     If there's an internal problem
	 *                                           restarting the service.
	 */
	void restartService() throws CadkException;
}
