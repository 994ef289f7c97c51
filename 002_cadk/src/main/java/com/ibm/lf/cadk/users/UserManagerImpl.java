package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.core.CadkException;
import com.ibm.lf.cadk.core.CadkInstantiationException;
import com.ibm.lf.cadk.core.Manager;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * <p>An implementation of the User Manager is responsible for creating,
 * modifying, and deleting users, in addition to creating, modifying, and
 * deleting groups.  Groups and users are stored and maintained in the
 * same table on the server.  There are several requirements that must be
 * met in order for a new user to be created successfully.  This includes
 * verifying that the user's name is valid, ensuring that they provide
 * passwords if they will have access to shared groups, and verifying that
 * the optional group list is valid.</p>
 * <p>The ByterStore appliance distinguishes between two distinct user
 * command lines.  The first command line sets up the user and gives them
 * access to the private space.  Other commands ("private" and "group")
 * allow the user to configure their private space and share objects with
 * themselves and other users.</p>
 * <p>Given this configuration, the user creation line only needs to set up
 * the private space.  This means that the passing in a group name only needs
 * to verify that the user allows their objects to be shared with that group.
 * Users are not required to create groups if they do not wish another user
 * to configure it using the private and group command lines.</p>
 * <p>This bring up an issue with groups and modifying their group list.  If a
 * group is not created by a particular group owner, then that group owner
 * cannot assume that all the group members belong to the group.  They can
 * only assume that they (the group owner) are a member of that group.  In order
 * for a member to be considered part of the group by the group owner, the
 * group owner must explicitly add that user to the group.</p>
 * 
 * @see User
 */
public final class UserManagerImpl extends Manager implements UserManager {
	/**
	 * Bus destination for every user manager call.
	 */
	private static final String usermgrdest = "com.ibm.lfcore.weaver";
	/**
	 * Object path for every user manager call. It is used together with usermgrdest.
	 */
	private static final String usermgrpath = "/com/ibm/lfcore/usermanager";
	
	private static Logger logger = Logger.getLogger("com.ibm.lf.cadk.users.UserManager");

	/**
	 * Constructs a User Manager instance.
	 * @throws CadkInstantiationException
	 */
	public UserManagerImpl() throws CadkInstantiationException {
		
	}
	
	/**
	 * A new user is created with no additional attributes or group information.
	 * This command may only be executed if there is no user created with
	 * the same name.
	 * @param username user name to create.
	 * @return newly created user.
	 * @throws UserException if there is a problem with the create call.
	 */
	public User createUser(String username) throws CadkException {
		logger.fine("Creating user without attributes.");
		// Only the bare name is sent, with no attribute structure.
		callVoidFunction(usermgrdest, usermgrpath, "CreateUser", username);
		return new User(username, this);
	}

	/**
	 * A new user is created with the passed attributes.
	 * This command may only be executed if the user
	 * does not already exist.
	 * @see AttributeType
	 * @param username user name to create.
	 * @param attrs user attributes.
	 * @return newly created user.
	 * @throws UserException if there is a problem with the create call.
	 */
	public User createUser(String username, Map<AttributeType, String> attrs) throws CadkException {
		logger.fine("Creating user with attributes.");
		// A null or empty map falls back to the name-only call. The server therefore never
		// receives an empty attribute list.
		if (attrs==null || attrs.size()==0) {
			return createUser(username);
		}
		
		List<AttributeParam> attrList = new LinkedList<AttributeParam>();
		for (Map.Entry<AttributeType, String> e : attrs.entrySet()) {
			// Each key is sent by its wire code, for example FULLNAME as "full name".
			attrList.add(new AttributeParam(e.getKey(), e.getValue()));
		}

		callVoidFunction(usermgrdest, usermgrpath, "CreateUser",
                new CreateUserParams(username, attrList));
		return new User(username, this);
	}

	/**
	 * Create a group with no additional attributes.
	 * @param groupName group name to create.
	 * @return newly created group.
	 * @throws UserException if there is a problem with the create call.
	 */
	public Group createGroup(String groupName) throws UserException, CadkException {
		logger.fine("Creating user.");

		// A user becomes a group only by having a non-blank "groups" attribute. getUser tests
		// exactly this.
		List<AttributeParam> list = new LinkedList<AttributeParam>();
		//Need special attribute param method for the groups attribute
		list.add(new AttributeParam("groups", groupName));
		
		callVoidFunction(usermgrdest, usermgrpath, "CreateUser",
                new CreateUserParams(groupName, list));
		return new Group(groupName, this);
	}

	/**
	 * A new group is created with the passed attributes.
	 * This command may only be executed if the user
	 * does not already exist.
	 * @see AttributeType
	 * @param groupName group name to create.
	 * @param attrs user attributes.
	 * @return newly created group.
	 * @throws UserException if there is a problem with the create call.
	 */
	public Group createGroup(String groupName, Map<AttributeType, String> attrs) throws UserException, CadkException {
		// A null or empty map takes the same path as createGroup(groupName).
		logger.fine("Creating user with attributes.");
		if (attrs==null || attrs.size()==0) {
			return createGroup(groupName);
		}
		
		List<AttributeParam> attrList = new LinkedList<AttributeParam>();
		for (Map.Entry<AttributeType, String> e : attrs.entrySet()) {
			attrList.add(new AttributeParam(e.getKey(), e.getValue()));
		}
		// Added after the caller's attributes, so every group carries its own name in "groups".
		attrList.add(new AttributeParam("groups", groupName));
		
		callVoidFunction(usermgrdest, usermgrpath, "CreateUser",
                new CreateUserParams(groupName, attrList));
		return new Group(groupName, this);
	}

	/**
	 * Gets an user object which represents an existing user.  May be used to
	 * set user attributes once a user is created.  Returns an exception if
	 * the user does not exist.
	 * @see User
	 * @param username user name to retrieve.
	 * @return User with the given name.
	 * @throws UserException if there is a problem with the call or user doesn't exist.
	 */
	public User getUser(String username) throws UserException, CadkException {
		// A nonexistent name fails in getUserAttributes before any object is built.
		logger.fine("Getting user: "+username);
		String members = "";
		
		List<AttributeParam> attrs = getUserAttributes(username);
		
		for (int i=0;i<attrs.size();i++) {
			AttributeParam a = attrs.get(i);
			members = a.getValue().trim();
			// A "groups" attribute that is blank after trimming does not count. The name then
			// becomes a plain User.
			if (a.getAttribute().compareTo("groups")==0 && members.length()>0) {
				return new Group(username, this);
			}
		}
		
		return new User(username, this);
	}
	
	/**
	 * Returns a group object which represents an existing group.
	 * This is a convenience method which basically performs a cast.
	 * Returns an exception if the group does not exist.
	 * @see Group
	 * @param groupName group name to retrieve.
	 * @return Group with the given name.
	 * @throws UserException if there is a problem with the call or group doesn't exist.
	 */
	public Group getGroup(String groupName) throws UserException, CadkException {
		logger.fine("Getting group: "+groupName);
		User user = getUser(groupName);
		// A plain user fails the same way as a missing one, and both give the same message.
		if (user instanceof Group) {
			return (Group) user; 
		}
		throw new UserException("The user is not created, or is not a group.");
	}

	/**
	 * Renames a user.
	 * 
	 * @param oldName current name of the user
	 * @param newName new name for the user
	 * @throws UserException if the user does not exist or there is a renaming conflict.
	 */
	public void renameUser(String oldName, String newName) throws CadkException {
		logger.fine("Renaming user, "+oldName+"-> "+newName);
		// The old name goes first, matching the field positions in RenameUserParams.
		callVoidFunction(usermgrdest, usermgrpath, "RenameUser",
                new RenameUserParams(oldName, newName));
	}

	/**
	 * Delete a particular user and its attributes.
	 * @param username user name to delete.
	 * @throws UserException if the user does not exist.
	 */
	public void deleteUser(String username) throws CadkException {
		logger.fine("Deleting user: "+username);
		callVoidFunction(usermgrdest, usermgrpath, "DeleteUser", username);
	}
	
	/**
	 * List the users which are stored on the Byter Appliance.
	 * @return List of users in the byter appliance.
	 */
	public List<User> listUsers() throws CadkException {
		logger.fine("Listing users.");
		List<String> users = new LinkedList<String>();
		// The walker needs a first element to describe a list. The placeholder only supplies the
		// element type, and the reply replaces it.
		users.add(new String());
		users = (List<String>)callFunction(usermgrdest, usermgrpath, "ListUsers", null, 
				(Serializable)users);
		//Convert list of strings to list of users
		List<User> dest = new LinkedList<User>();
		for (int i=0;i<users.size();i++) {
			// The names are wrapped as plain Users without any further server call.
			dest.add(new User(users.get(i), this));
		}
		return dest;
	}

	/**
	 * List the groups which are stored on the Byter Appliance.
	 * @return List of groups in the byter appliance.
	 */
	public List<Group> listGroups() throws CadkException {
		logger.fine("Listing groups.");
		List<String> groups = new LinkedList<String>();
		// A placeholder element supplies the element type, as in listUsers.
		groups.add(new String());
		groups = (List<String>)callFunction(usermgrdest, usermgrpath, "ListGroups", null,
				(Serializable)groups);
		//Convert list of strings to list of groups
		List<Group> dest = new LinkedList<Group>();
		for (int i=0;i<groups.size();i++) {
			// Every name is wrapped as a Group without checking its "groups" attribute.
			dest.add(new Group(groups.get(i), this));
		}
		return dest;
	}
	
	protected List<AttributeParam> getUserAttributes(String username) throws UserException, CadkException {
		List<AttributeParam> attrList = new LinkedList<AttributeParam>();
		// A blank AttributeParam supplies the element type of the expected reply.
		attrList.add(new AttributeParam());
		attrList = (List<AttributeParam>)callFunction(usermgrdest, usermgrpath, "GetUserInfo",
				username, (Serializable)attrList);
		// A null reply means no user or group with this name is known, and it is reported as an
		// exception.
		if (attrList == null) {
		    logger.fine("User ("+username+") has no attributes.");
			throw new UserException("There are no attributes set for this user.");
		}
		return attrList;
	}

	/**
	 * Reuses the CreateUserParams structure. Only the listed attributes are sent.
	 */
	protected void updateUser(String username, List<AttributeParam> attrList) throws UserException, CadkException {
		callVoidFunction(usermgrdest, usermgrpath, "UpdateUserInfo",
                new CreateUserParams(username, attrList));
	}
    
}
