package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * Used to pass parameters to the UserManager, this data structure handles the
 * passing of a structure that contains an old name, and a new name.
 */
@ParamList
public class RenameUserParams implements Serializable {
	
	/**
	 * Fixed serialization id for this wire structure.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The current name goes at position 1, the new name at position 2.
	 */
	@StructField(position=1)
	private String oldname;
	@StructField(position=2)
	private String newname;
	
	/**
	 * Creates a new RenameUserParams with default values.
	 */
	public RenameUserParams() {
		// Empty strings rather than nulls, so a default instance can be walked.
		oldname = "";
		newname = "";
	}
	/**
	 * Creates a new RenameUserParams with given values.
	 * This is intended for internal use only.
	 * @param oldname The name of the user to rename
	 * @param newname The user's new name
	 */
	public RenameUserParams(String oldname, String newname) {
		this.oldname = oldname;
		this.newname = newname;
	}
	
	/**
	 * Get the old user name
	 * @return the old name of the user
	 */
	public String getOldName() { return oldname; }
	/**
	 * Get the new user name
	 * @return the new name of the user
	 */
	public String getNewName() { return newname; }
	
}
