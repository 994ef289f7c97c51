package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.core.CadkException;

import java.util.List;
import java.util.Map;

/**
 * <p>The User Manager is responsible for creating, modifying, and deleting users,
 * in addition to creating, modifying, and deleting groups.  Groups and users are
 * stored and maintained in the same table on the server.  There are several requirements
 * that must be met in order for a new user to be created successfully.  This includes
 * verifying that the user's name is valid, ensuring that they provide passwords if they
 * will have access to shared groups, and verifying that the optional group
 * list is valid.</p>
 * <p>The ByterStore appliance distinguishes between two distinct user command
 * lines.  The first command line sets up the user and gives them access to the private space.
 * Other commands ("private" and "group") allow the user to configure their
 * private space and share objects with themselves and other users.</p>
 * <p>Given this configuration, the user creation line only needs to set up the private space.
 * This means that the passing in a group name only needs to verify that the user allows their objects to be
 * shared with that group.  Users are not required to create groups if they
 * do not wish another user to configure it using the private and group command lines.</p>
 * <p>This bring up an issue with groups and modifying their group list.  If a group is not
 * created by a particular group owner, then that group owner cannot assume that all
 * the group members belong to the group.  They can only assume that they (the group owner)
 * are a member of that group.  In order for a member to be considered part of the group
 * by the group owner, the group owner must explicitly add that user to the group.</p>
 * @see User
 */
public interface UserManager {
	
	/**
	 * Create a user without additional attributes or group information.
	 * This command may only be executed if UserManager.getUser(username)
	 * has been executed and an appropriate exception has been raised.
	 * @param username user name to create
	 * @return newly created user.
	 * @throws CadkException if a problem occurs with call or communication.
	 */
	public User createUser(String username) throws UserException, CadkException;
	
	/**
	 * Creates a new user and assigns the passed attributes to the user.
	 * This command may only be executed if the user
	 * does not already exist.
	 * @see AttributeType
	 * @param username user name to create.
	 * @param attributes list of attributes for this user.
	 * @return newly created user.
	 * @throws UserException if there is a problem with the create call.
	 */
	public User createUser(String username, Map<AttributeType, String> attributes) throws UserException, CadkException;
	
	/**
	 * Create a group without default owners or attributes.
	 * @param groupName group name to create.
	 * @return newly created group.
	 * @throws UserException if there is a problem with the create call.
	 */
	public Group createGroup(String groupName) throws UserException, CadkException;
	
	/**
	 * Create a group with the given attributes and group membership.
	 * If there are any group members that do not exist, this call will
	 * raise a UserException and the group will not be created.
	 * @see AttributeType
	 * @param groupName group name to create.
	 * @param attributes user attributes.
	 * @return newly created group.
	 * @throws UserException if there is a problem with the create call.
	 */
	public Group createGroup(String groupName, Map<AttributeType, String> attributes) throws UserException, CadkException;
	
	/**
	 * Get a user object that can be used to manipulate user information.
	 * If the user doesn't exist, this call will return an exception.
	 * @param username user name to retrieve.
	 * @return User with the given name.
	 * @throws UserException if there is a problem or user doesn't exist.
	 * @see User
	 */
	public User getUser(String username) throws UserException, CadkException;
	
	/**
	 * Get a group object that can be used to manipulate group information.
	 * If the group doesn't exist, this call will return an exception.
	 * @param groupname group name to retrieve.
	 * @return Group with the given name.
	 * @throws UserException if there is a problem or group doesn't exist.
	 * @see Group
	 */
	public Group getGroup(String groupname) throws UserException, CadkException;
	
	/**
	 * Delete a particular user.
	 * @param username user name to delete.
	 * @throws UserException if the user does not exist.
	 */
	public void deleteUser(String username) throws UserException, CadkException;
	
	/**
	 * List the users which are stored in the byter appliance.
	 * @return List of users in the byter appliance.
	 */
	public List<User> listUsers() throws CadkException;
	
	/**
	 * List the groups which are stored in the byter appliance.
	 * @return List of groups in the byter appliance.
	 */
	public List<Group> listGroups() throws CadkException;
	
}
