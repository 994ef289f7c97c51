package com.ibm.lf.cadk.users;

import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * Used to pass parameters to the UserManager, this data structure handles the
 * passing of structures that contain an attribute name and a value.
 */
public final class AttributeParam implements Serializable {
	
	/**
	 * Fixed serialization id for this wire structure.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The positions fix the wire order: name first, then value.
	 */
	@StructField(position=1)
	private String attrname;
	@StructField(position=2)
	private String attrvalue;
	
	
	/**
	 * Creates a new AttributeParam with default values.
	 */
	public AttributeParam() {
		// Empty strings rather than nulls, so that an instance can serve as a template element for
		// a list.
		this.attrname = ""; 
		this.attrvalue = "";
	}

	/**
	 * Creates a new AttributeParam with given values.
	 * This is intended for internal use only.
	 * @param attrname the name of the attribute
	 * @param attrvalue the value associated with the attribute
	 */
	protected AttributeParam(String attrname, String attrvalue) {
		this.attrname = attrname;
		this.attrvalue = attrvalue;
	}

	//Constructor for the user.setAttribute and setAttributes method
	/**
	 * Creates a new AttributeParam with given values.
	 * This is intended for internal use only.
	 * @param attrname the name of the attribute
	 * @param attrvalue the value associated with the attribute
	 */
	protected AttributeParam(AttributeType attrname, String attrvalue) {
		// The enum's wire code is sent, not its constant name. FULLNAME becomes "full name". A
		// null attrname throws NullPointerException.
		this.attrname = attrname.toString();
		this.attrvalue = attrvalue;
	}
	
	/**
	 * Get the attribute name
	 * @return the name of the attribute
	 */
	public String getAttribute() { return attrname; }
	/**
	 * Get the attribute value
	 * @return the value associated with the attribute
	 */
	public String getValue() { return attrvalue; }
	
}
