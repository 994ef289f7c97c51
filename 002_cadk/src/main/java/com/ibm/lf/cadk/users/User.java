package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.core.CadkException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Represents a CADK user.  This class provide methods for getting and setting
 * user information.  Consists largely of basic interaction with the user attribute
 * list.  Please see the UserManager class for other user operations.
 * @see UserManager
 */
public class User {
	
	/**
	 * Shared by all User instances, including Group.
	 */
	private static Logger logger = Logger.getLogger("com.ibm.lf.cadk.users.User");
	
	/**
	 * The identity used for every server call. It is also the only field compared by equals.
	 */
	protected String username;
	
	/**
	 * Every attribute read or write goes through this manager.
	 */
	protected UserManagerImpl um;
	
	/**
	 * Creates a new User and associates it with the given UserManager.
	 * @param username user name
	 * @param um UserManagerImpl for which this User is associated with.
	 */
	protected User(String username, UserManagerImpl um) {
		this.username = username;
		this.um = um;
	}
	
	/**
	 * Tests whether two user instances refer to the same user name.
	 * @param obj The object to compare this User against.
	 * @return true if the given object represents a User referring to the
	 * same user name.
	 */
	public boolean equals(Object obj) {
		// Equality depends only on the name. A Group and a User with the same name are equal. A
		// null argument yields false.
		if ((obj instanceof User || obj instanceof Group)== false) {
			return false;
		}
		if (((User)obj).username.compareTo(username)!=0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns a hash code based on the user name, consistent with equals.
	 * @return hash code of the user name.
	 */
	public int hashCode() {
		return username == null ? 0 : username.hashCode();
	}
	
	/**
	 * Get the user name
	 * @return string version of this user name.
	 */
	public String toString() {
		return username;
	}
	
	/**
	 * Returns the username of the user
	 * @return the name of the user that this User class represents.
	 */
	public final String getUsername() { return username; }
	
    /**
     * Get an attribute which is associated with the user.
     * @param attr the attribute which is desired.
     * @return String representing the value of this user's attribute.
     * @throws UserException if this user does not have any attributes set which can be retrieved.
     */
	public final String getAttribute(AttributeType attr) throws UserException, CadkException {
		// Each call fetches the full attribute list from the server. Nothing is cached.
		logger.fine("Getting attribute: "+attr.toString());
		
		List<AttributeParam> attrs = um.getUserAttributes(username);
		
		for (int i=0;i<attrs.size();i++) {
			AttributeParam a = attrs.get(i);
			// The server's name is lowercased to match the codes, which are all lowercase.
			String str = a.getAttribute().toLowerCase();
			
			if (str.compareTo(attr.toString())==0) {
				return a.getValue();
			}
		}
		
		// A missing attribute returns "", the same result as an attribute set to an empty value.
		return "";
	}
	
    /**
     * Sets a user attribute given an Attribute/Value pair.
     * @param attr attribute to set
     * @param value attribute value to set
     * @throws UserException if this user does not have any attributes set which can be modified.
     */
	public final void setAttribute(AttributeType attr, String value) throws UserException, CadkException {
	    logger.fine("Setting attribute: "+attr.toString());
	    List<AttributeParam> list = new LinkedList<AttributeParam>();
        // Only this one attribute is sent in the update.
        list.add(new AttributeParam(attr, value));
        um.updateUser(username, list);
	}

    /**
     * Sets the given attributes on the user.  Passing a null or empty
     * map results in no changes to the user's attributes.
     * @param attrs attributes to set.
     * @throws UserException if there is a problem with the set call or if the
     * user doesn't exist.
     */
	public final void setAttributes(Map<AttributeType, String> attrs) throws UserException, CadkException {
		logger.fine("Setting attributes.");
		// Returns before any server call. A null or empty map never reaches updateUser.
		if (attrs==null || attrs.size()==0) {
		    logger.fine("Attribute map is empty.  Not setting attributes.");
			return;
		}
		
		List<AttributeParam> attrList = new LinkedList<AttributeParam>();
		for (Map.Entry<AttributeType, String> e : attrs.entrySet()) {
			attrList.add(new AttributeParam(e.getKey(), e.getValue()));
		}
		
		um.updateUser(username, attrList);
	}

    /**
     * Get the attribute associated with the user.
     * @return the map containing the attribute name, value pairs for this user.
     * @throws UserException if the user doesn't exist or there is a problem
     * getting the user's attributes.
     */
	public final Map<AttributeType, String> getAllAttributes() throws UserException, CadkException {
		
		logger.fine("Getting all attributes.");
		
		// Fails with UserException when the server returns no attribute list.
		List<AttributeParam> list = um.getUserAttributes(username);
		
		//Make a map out of the result set.
		Map<AttributeType, String> map = new HashMap<AttributeType, String>();
		for (int i=0;i<list.size();i++) {
			AttributeParam p = list.get(i);
			try {
				// Names without an AttributeType code, such as "groups", are left out. When a name
				// repeats, the last value wins.
				map.put(AttributeType.createAttributeType(p.getAttribute()), p.getValue());
			} catch (IllegalArgumentException e) {/*silently drop it*/}
		}
		
		return map;
	}
	
}
