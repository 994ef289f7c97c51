package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Used to pass parameters to the UserManager, this data structure handles the
 * passing of structures that contain a name, and the attributes of a user or
 * group.
 */
@ParamList
public final class CreateUserParams implements Serializable {
	
	/**
	 * Fixed serialization id for this wire structure.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The name goes at position 1 and the attribute list at position 2.
	 */
	@StructField(position=1)
	private String username;
	@StructField(position=2)
	private List<AttributeParam> attrs;
	
	/**
	 * Creates a new CreateUserParams structure with default values.
	 */
	public CreateUserParams() {
		// One blank attribute is added so the list is never empty. It then has an element from
		// which its type can be taken.
		this.username = "";
		this.attrs = new LinkedList<AttributeParam>();
		attrs.add(new AttributeParam());
	}
	/**
	 * Creates a new CreateUserParams with given values.
	 * This is intended for internal use only.
	 * @param username the name of the user
	 * @param attrs the list of attributes
	 */
	public CreateUserParams(String username, List<AttributeParam> attrs) {
		this.username = username;
		// The list is stored as given. Later changes by the caller show through.
		this.attrs = attrs;
	}
	
	/**
	 * Get the user name
	 * @return the name of the user
	 */
	public String getUserName() { return username; }
	/**
	 * Get the attribute list for the user or group
	 * @return the attribute list for the user or group
	 */
	public List<AttributeParam> getAttributes() { return attrs; }
	
}
