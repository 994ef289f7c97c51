package com.zentatec.domino;

/**
 * Interface for classes used to test whether users are group members.
 */
public interface GroupValidator
{
	/**
	 * Implementations decide what the returned string means for this user and group.
	 */
	public String validateGroupMembership(String user, String group);
}
