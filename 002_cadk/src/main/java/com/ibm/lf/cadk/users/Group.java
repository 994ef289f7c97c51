package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.core.CadkException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a CADK group.  This class provide methods for getting and setting
 * group information.  Group names are used in place of user names when sharing
 * objects or folders.
 */
public final class Group extends User {

	/** @see User#User(String, UserManagerImpl) */
	protected Group(String username, UserManagerImpl um) {
		super(username, um);
	}
	
	/**
	 * Get the user attribute list and then parse out the list of members
	 * this group owns.
	 * @return list of members that this group owns.
	 * @throws UserException if there is a problem with getting the group
	 * attributes or if group doesn't exist.
	 */
	public final List<User> getMembers() throws UserException, CadkException {
		// Fails with UserException when the server returns no attributes for this name.
		List<AttributeParam> attrs = um.getUserAttributes(username);
		String members = "";
		
		for (int i=0;i<attrs.size();i++) {
			AttributeParam attr = attrs.get(i);
			// The comparison is exact and case-sensitive. Only the first "groups" attribute is
			// read.
			if (attr.getAttribute().compareTo("groups")==0) {
				members = attr.getValue();
				break;
			}
		}
		
		// Splits on single whitespace characters. "a  b" yields an empty name between a and b. A
		// missing attribute yields one empty name. Empty names are skipped below.
		String[] names = members.trim().split("\\s");
		
		//I need to be able to tell if the name is a user or a group
		List<Group> groupList = um.listGroups();
		// Names found among the server's groups become Group objects. All others become User
		// objects.
		Map<String, Boolean> groupMap = new HashMap<String, Boolean>();
		
		//Move the groups to a map so I can easily test if something is a group
		for (int i=0;i<groupList.size();i++)
			groupMap.put(groupList.get(i).getUsername(), true);
		
		List<User> dest = new LinkedList<User>();
		for (int i=0;i<names.length;i++) {
			String name = names[i];
			if (name.length()==0)
				continue;
			
			//If this group contains this name, then its a group
			if (groupMap.containsKey(name)) {
				// The group's own name is normally in its list, so the group is returned as one of
				// its members.
				dest.add(new Group(name, um));
			} else {
				dest.add(new User(names[i], um));
			}
		}
		
		return dest;
	}
	
	/**
	 * Creates the valid string for setting the group's membership attribute
	 * and passes it to the server.
	 * @param members list of users (and/or groups) which are to be members
	 * of the group.
	 * @throws UserException if there are problems setting the group attribute.
	 */
	public final void setMembers(List<User> members) throws UserException, CadkException {
		// Replaces the whole "groups" attribute. It does not add to the existing member list.
		List<AttributeParam> attrs = new LinkedList<AttributeParam>();
		
		StringBuffer membersStr = new StringBuffer();
		
		boolean includeGrpInfo=false;
		for (int i=0;i<members.size();i++) {
			if (membersStr.length()!=0) {
				membersStr.append(" ");
			}
			
			User user = members.get(i);
			
			if (user.getUsername().compareTo(this.username)==0) {
				includeGrpInfo = true;
			}
			
			membersStr.append(user.getUsername());
		}
		
		//The group itself is always included as a member of the group.
		String attrString = "";
		if (includeGrpInfo) {
			attrString = membersStr.toString();
		} else{
			// The group's own name is put in front. For example, group "staff" with members [ann,
			// bob] gives "staff ann bob", and an empty list gives "staff".
			attrString += this.username+(membersStr.length()!=0 ? " " : "")+membersStr.toString();
		}
		
		// "groups" is not an AttributeType code, so the string constructor is needed.
		attrs.add(new AttributeParam("groups", attrString));
		
		um.updateUser(username, attrs);
	}
	
}
