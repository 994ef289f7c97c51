package com.ibm.lf.cadk.users;

/**
 * An enumeration of possible Attribute Types.  This can be used with
 * User or Group objects to specify the type of attribute which is to
 * be retrieved or changed.
 * @see User
 */
public enum AttributeType {
    /** User password attribute */
	PASSWORD("password"),
	/**	Admin attribute, when set grants admin privileges */
	ADMIN("admin"),
	/** Name attribute for the user's full name */
	FULLNAME("full name"),
    /**
     * Disk quota attribute.  Must be either a positive integer
     * (signifying megabytes), the string "none", or the string "default".
     */
	QUOTA("quota"),
	/**
	 * Language setting.  Must be specified using standard 2-letter
	 * ISO language codes.
	 */
	LANGUAGE("language"),
	/**
	 * Flag which determines whether access to the /ftp folder contents
	 * is allowed by the user.
	 */
	FTPALLOW("ftpallow"),
    /**
     * Flag which determines whether access to the /pptp folder contents
     * is allowed by the user.
     */
	PPTPALLOW("pptpallow"),
	/** User's company attribute */
	COMPANY("company"),
	/** User's job title attribute */
	TITLE("title"),
	/** User's phone number attribute */
	PHONE_NUMBER("phone number"),
	/** User's phone extension number attribute */
	PHONE_EXTENSION("phone extension"),
	/** User's mobile phone number attribute */
	MOBILE_PHONE("mobile number"),
	/** User's address attribute */
	ADDRESS("address"),
	/** User's photo attribute */
	PHOTO("photo");
	
	/**
	 * The string used on the wire and returned by toString.
	 */
	private String code;
	
	private AttributeType(String code) {
		this.code = code;
	}

	/**
	 * Get the string representation of this Attribute Type enumeration value.
	 * @return the string representation of this enumeration value.
	 */
	@Override
	public String toString() {
		return code;
	}

	/**
	 * Creates an Attribute Type given a corresponding string.
	 * The comparison is done against the lower-cased string.
	 * @param name string to be converted into an Attribute Type
	 * @return the out value represented by the given parameter.
	 * @throws IllegalArgumentException if the string does not represent a
	 * valid value in the AttributeType enumeration.
	 */
	public static AttributeType createAttributeType(String name) throws IllegalArgumentException {
		// The lowercased input is compared with the codes, not with the constant names. "Full
		// Name" matches FULLNAME, but "FULLNAME" matches nothing. A null name throws
		// NullPointerException.
		String str = name.toLowerCase();
		AttributeType[] types = values();
		for (int i=0;i<types.length;i++) {
			if (types[i].toString().compareTo(str)==0) {
				return types[i];
			}
		}
		// Unknown codes, for example the "groups" attribute, end up here.
		throw new IllegalArgumentException("String ("+str+") does not correlate to an attribute");
	}
	
}
