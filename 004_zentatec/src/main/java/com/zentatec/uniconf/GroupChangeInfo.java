/*
 * Records pending changes to one group, room or resource entry: each setter stores a value and
 * stamps timeOfLastChange with the current time. getChangeType derives the kind of change from the
 * stored values, and the static helpers search an array of these records by group name.
 */
package com.zentatec.uniconf;

import java.util.logging.Logger;

public class GroupChangeInfo
{
	private static Logger logger = Logger.getLogger("com.zentatec.uniconf.GroupChangeInfo");
	
	private long timeOfLastChange;
	public long getTimeOfLastChange()
	{
		return timeOfLastChange;
	}
	
	public static final int GROUP_CHANGED = 0;
	public static final int GROUP_DELETED = 1;
	public static final int GROUP_EXISTS = 2;
	/**
	 * Only the constructor moves this to GROUP_EXISTS and only setType(null) moves it to
	 * GROUP_DELETED; nothing sets it back to GROUP_CHANGED.
	 */
	private int changeType = GROUP_CHANGED;
	
	private String groupname;
	private String members;
	private String description;
	private String type;
	private String roomCapacity;
	
	public GroupChangeInfo(String groupname, boolean existenceQuery)
	{
		setGroupname(groupname);
		if (existenceQuery)
			changeType = GROUP_EXISTS;
	}
	
	public int getChangeType()
	{
		// Once its EXISTS, always EXISTS
		if (changeType == GROUP_EXISTS)
		{
			return GROUP_EXISTS;
		}
		
		// For example, a record with type "0" and no members, description or room capacity set
		// reports GROUP_DELETED, while one whose members were set to " " stores "" and reports its
		// stored change type.
		if (isGroup() &&
			members == null &&
			description == null &&
			roomCapacity == null)
		{
			return GROUP_DELETED;
		}
		return changeType;
	}
	
	public void setGroupname(String groupname)
	{
		this.groupname = groupname;
		// Each setter, including this one called by the constructor, refreshes the timestamp.
		timeOfLastChange = System.currentTimeMillis();
	}
	
	public void setMembers(String members)
	{
		// Callers may pass a value with leading whitespace, so trim it.
		this.members = members == null ? null : members.trim();
		timeOfLastChange = System.currentTimeMillis();
	}
	
	public void setDescription(String description)
	{
		this.description = description;
		timeOfLastChange = System.currentTimeMillis();
	}
	
	public void setType(String type)
	{
		this.type = type;
		if (type == null)
			changeType = GROUP_DELETED;
		timeOfLastChange = System.currentTimeMillis();
	}
	
	public void setRoomCapacity(String roomCapacity)
	{
		this.roomCapacity = roomCapacity;
		timeOfLastChange = System.currentTimeMillis();
	}
	
	public String getGroupname()
	{
		return groupname;
	}
	
	public String getMembers()
	{
		return members;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getType()
	{
		return type;
	}
	
	public String getRoomCapacity()
	{
		return roomCapacity;
	}
	
	/**
	 * Type codes compared with equals against the string given to setType.
	 */
	public static String GroupTypeGroup = "0";
	public static String GroupTypeRoom = "1";
	public static String GroupTypeResource  = "2";
	
	public boolean isTypeKnown()
	{
		return type != null;
	}
	
	public boolean isGroup()
	{
		return type != null && type.equals(GroupTypeGroup);
	}
	
	public boolean isRoom()
	{
		return type != null && type.equals(GroupTypeRoom);
	}
	
	public boolean isResource()
	{
		return type != null && type.equals(GroupTypeResource);
	}

	public String typeName()
	{
		if (isGroup()) {
			return "Group";
		} 
		else if (isRoom()) {
			return "Room";
		} 
		else if (isResource()) {
			return "Resource";
		}
		return "Unknown";
	}
	
	@Override
	public String toString()
	{
		return "groupname=" + groupname + " " +
			   "type=" + typeName() + " " + 
			   "members=" + members + " " + 
			   "description=" + description + " " + 
			   "roomCapacity=" + roomCapacity;
	}
	
	public static int groupIndex(String groupname, GroupChangeInfo[] groups)
	{
		// Linear scan returning the first matching index or -1; every element and its group name
		// must be non-null, and a null array throws.
		for (int j = 0; j < groups.length; j++) {
			if (groups[j].getGroupname().equals(groupname)) {
				return j;
			}
		}
		return -1;
	}
	
	public static boolean isGroupInList(String groupname, GroupChangeInfo[] groups)
	{
		return groupIndex(groupname, groups) >= 0;
	}
}
