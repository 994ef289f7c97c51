package com.ibm.lf.cadk.core;

/**
 * Provides implementation for the services.
 */
public abstract class BaseServiceImpl extends Manager implements BaseService {
	/**
	 * Bus name and object path that every call from this service is addressed to. Both are set
	 * once by the constructor.
	 */
	protected String dest;
	protected String path;
	
	/**
	 * Default constructor.
	 * @param dest	the name of the service.
	 * @param path	the object path of the service.
	 *
	 * @throws CadkInstantiationException  If the service cannot be
	 *                                     instantiated.
	 */
	public BaseServiceImpl(String dest, String path) throws CadkInstantiationException {
		this.dest = dest;
		this.path = path;
	}
	
	@Override
	public ServiceSetting getServiceSetting() throws CadkException {
		int setting =
			(Integer)callFunction(dest, path, "GetEnabledAndUntrusted", null, new Integer(0));
		// Any code other than the ENABLED or TRUSTEDHOST values maps to DISABLED, so an
		// unrecognised reply reads as disabled.
		if (setting == ServiceSetting.ENABLED.getSetting())
			return ServiceSetting.ENABLED;
		else if (setting == ServiceSetting.TRUSTEDHOST.getSetting())
			return ServiceSetting.TRUSTEDHOST;
		else
			return ServiceSetting.DISABLED;
	}

	@Override
	public void setServiceSetting(ServiceSetting enable) throws CadkException {
		// The setting is sent as its integer code. A null setting throws NullPointerException
		// before any call is made.
		callVoidFunction(dest, path, "EnableService", new Integer(enable.getSetting()));
	}

	@Override
	public void disableService() throws CadkException {
		callVoidFunction(dest, path, "DisableService", null);
	}
	
	@Override
	public void restartService() throws CadkException {
		callVoidFunction(dest, path, "RestartService", null);
	}
}
