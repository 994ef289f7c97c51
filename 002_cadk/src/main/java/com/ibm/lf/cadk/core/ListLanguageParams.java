package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * Class representing the params for the listLanguage function.
 * {@see listLanguage(ListLanguageParams)}<br/>
 * {@see com.ibm.lf.cadk.ncode.Module}
 *
 */
@ParamList
public final class ListLanguageParams implements Serializable {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * User name.
	 */
	@StructField(position = 1)
	private String username;
	
	/**
	 * License language display flag.
	 */
	@StructField(position = 2)
	private Boolean display_license_lang;
	
	/**
	 * Default Constructor 
	 */
	public ListLanguageParams() {
		username = "";
		display_license_lang = false;
	}
	
	/**
	 * Gets the user name.
	 * @return The user name.
	 */
	public String getUserName() {
		return username;
	}
	
	/**
	 * Returns true if license is in this language, else false.
	 * @return True if license is in this language, else false.
	 */
	public boolean isDisplayLicenseLang() {
		return display_license_lang;
	}

}
