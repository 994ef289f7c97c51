package com.zentatec.fcs;

import java.io.IOException;
import java.util.HashSet;

/**
* Used to create/update/delete users.
* <p>
* Access to this service requires authentication.
*/
public interface UserManagementService extends AuthenticatedCoreService
{
	/**
	* Returns the set of users.
	*/
	public HashSet getUsers()
		throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

	/**
	* Returns the set of groups.
	*/
	public HashSet getGroups()
		throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

	/**
	* Configures the set of "extra user attribute" key templates supported, such as
	* trailing wildcard patterns like "*", "cfg/*" or "foo/bar/something/*".
	* @param extraUserAttributeKeyTemplates The set of keys to retrieve and set as extra user attributes
	*/
	public void setExtraUserAttributeTemplates( String[] extraUserAttributeKeyTemplates )
		throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException;

	/** Gets the full information for one user.
	*/
	public LFUserInfo getUserInfo(String username )
		throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

	/** Creates a new user.
	*/
	public void createUser(LFUserInfo userInfo )
		throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException;
	
	/** Updates an existing user.
	*/
	public void updateUser(LFUserInfo userInfo )
		throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException;

	/**
	* This renames a user to another name.
	*/
	public void renameUser( String oldName, String newName )
		throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException;

	/** Removes a user.
	*/
	public void deleteUser(String username )
		throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException;

	/** Caches the password of a user.
	*/
	public void cachePassword(String username, String password)
		throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException;
	
}
