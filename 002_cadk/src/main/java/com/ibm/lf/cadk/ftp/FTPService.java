package com.ibm.lf.cadk.ftp;

import com.ibm.lf.cadk.core.BaseService;
import com.ibm.lf.cadk.core.CadkException;

/**
 * This interface defines how to configure the FTP service.
 * 
 */
public interface FTPService extends BaseService {

	/**
	 * Determines whether anonymous access is enabled.
	 * 
	 * @return true if anonymous access is enabled.
	 * @throws CadkException
	 */
	public boolean hasAnonymousAccess() throws CadkException;

	/**
	 * Determines whether uploading by anonymous clients is allowed.
	 * 
	 * @return true if anonymous uploading is enabled.
	 * @throws CadkException
	 */
	public boolean hasAnonymousUploading() throws CadkException;

	/**
	 * @return current FTP Service max users.
	 * @throws CadkException
	 */
	public int getMaxUsers() throws CadkException;

	/**
	 * This function sets anonymous access for FTP.
	 * 
	 * @param anon
	 *            determines if access is anonymous.
	 * @throws CadkException
	 */
	public void setAnonymousAccess(boolean anon) throws CadkException;

	/**
	 * This function sets anonymous uploading for FTP.
	 * 
	 * @param upload
	 *            determines if users can upload.
	 * @throws CadkException
	 */
	public void setAnonymousUploading(boolean upload) throws CadkException;

	/**
	 * This function sets max users for FTP.
	 * 
	 * @param maxUsers
	 *            determines max number of users.
	 * @throws CadkException
	 */
	public void setMaxUsers(int maxUsers) throws CadkException;
}
