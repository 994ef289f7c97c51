/*
 * Configures an FTP service by turning each getter and setter into a remote call through the
 * inherited callFunction or callVoidFunction. Each call uses the inherited dest and path fields
 * and a fixed function name. Boolean settings are sent as Integer 1 or 0.
 */
package com.ibm.lf.cadk.ftp;

import com.ibm.lf.cadk.core.BaseServiceImpl;
import com.ibm.lf.cadk.core.CadkException;
import com.ibm.lf.cadk.core.CadkInstantiationException;

/**
 * FTP Service
 * 
 * This is the implementation for FTP  FTPService.
 * 
 * 
 * @see FTPService
 * 
 */
public final class FTPServiceImpl extends BaseServiceImpl implements
		FTPService {

	/**
	 * Constructor.
	 * 
	 * @throws CadkInstantiationException
	 */
	public FTPServiceImpl() throws CadkInstantiationException {
		super("com.ibm.lfcore.ftpservice", "/com/ibm/lfcore/ftpservice");

	}

	/**
	 * @see FTPService
	 */
	public boolean hasAnonymousAccess() throws CadkException {
		// The Integer 0 is passed as the default return type and the reply is cast to Integer. Any
		// reply above zero counts as enabled, so 2 gives true and 0 gives false.
		return (((Integer) callFunction(this.dest, this.path,
				"GetAnonymousEnabled", null, new Integer(0)))
				.intValue() > 0 ? true : false);
	}

	/**
	 * @see FTPService
	 */
	public boolean hasAnonymousUploading() throws CadkException {
		return (((Integer) callFunction(this.dest, this.path,
				"GetAnonymousUploadEnabled", null, new Integer(0)))
				.intValue() > 0 ? true : false);
	}

	/**
	 * @see FTPService
	 */
	public int getMaxUsers() throws CadkException {
		return ((Integer) callFunction(this.dest, this.path, "GetMaxClients",
				null, new Integer(0))).intValue();
	}

	/**
	 * @see FTPService
	 */
	public void setAnonymousAccess(boolean arg) throws CadkException {
		// Maps true to 1 and false to 0, which matches the greater-than-zero test in the getters.
		Integer p1 = (arg ? 1 : 0);
		callVoidFunction(this.dest, path, "SetAnonymousEnabled", p1);
	}

	/**
	 * @see FTPService
	 */
	public void setAnonymousUploading(boolean arg) throws CadkException {
		Integer p1 = (arg ? 1 : 0);
		callVoidFunction(this.dest, path, "SetAnonymousUploadEnabled", p1);

	}

	/**
	 * @see FTPService
	 */
	public void setMaxUsers(int n) throws CadkException {
		// The count is sent unchanged, with no range check here.
		callVoidFunction(this.dest, path, "SetMaxClients", new Integer(n));
	}
}
