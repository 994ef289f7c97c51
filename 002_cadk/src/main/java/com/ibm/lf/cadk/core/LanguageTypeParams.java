package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * This is the LanguageTypeParams class, as required for ListLanguageReturnResponse.
 * It contains the languageType,languageName and isCurrentLanguage strings.
 * 
 *
 */
public final class LanguageTypeParams implements Serializable {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * UniBus parameter holding the language type (e.g. en-US).
	 */
	@StructField(position = 1)
    private String languageType;
    
	/**
	 * UniBus parameter holding the language name (e.g. English).
	 */
	@StructField(position = 2)
	private String languageName;
	
	/**
	 * UniBus parameter holding the current language flag.
	 */
	@StructField(position = 3)
	private Boolean isCurrentLanguage;
	
	/**
	 * The default constructor for the LanguageTypeParams class, sets empty defaults.
	 */
	public LanguageTypeParams(){
		languageType = "";
		languageName = "";
		isCurrentLanguage = false;
	}
	
	/**
	 * Constructs LanguageTypeParams with inputted parameters.
	 * @param languageType value of the language type
	 * @param languageName value of the language name
	 * @param isCurrentLanguage flag that tells which language is current
	 */
	public LanguageTypeParams(String languageType, String languageName, Boolean isCurrentLanguage){
		this.languageType = languageType;
		this.languageName = languageName;
		this.isCurrentLanguage = isCurrentLanguage;
	}
	
	/**
	 * This method gets the language type.
	 * @return language type
	 */
	protected String getLanguageType(){
		return languageType;
	}
	
	/**
	 * This method gets the language name.
	 * @return language name
	 */
	protected String getLanguageName(){
		return languageName;
	}
	
	/**
	 * This method returns a boolean flag that tells which language is the current one.
	 * @return flag for the current language
	 */
	protected boolean isCurrentLanguage(){
		return isCurrentLanguage;
	}
}
