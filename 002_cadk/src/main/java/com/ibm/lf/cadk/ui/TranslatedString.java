package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/** 
 * Represents the string representation of a phrase in the language specified
 */
public class TranslatedString implements Serializable {
    
    /** Serial version ID */
    private static final long serialVersionUID = 1L;

    @StructField(position = 1)
    private String language;
    @StructField(position = 2)
    private String transString;

    /**
     * Default Constructor
     */
    public TranslatedString() {
    }

    /**
     * Constructor.
     * 
     * @param language     The enumeration value for the language represented
     * @param transString  The translated string in the language specified 
     */
    public TranslatedString(Language language, String transString) {
        // Stores the locale string from Language.toString(), e.g. FRENCH becomes "fr_FR" and
        // ENGLISH becomes "en", so getLanguage returns that string. A null language throws
        // NullPointerException here.
        this.language = language.toString();
        this.transString = transString;
    }

    /**
     * Get the language this phrase is translated to as its locale string
     * 
     * @return Locale string of the language this phrase is translated to
     * @see Language
     */
    public String getLanguage() {
        return this.language;
    }

    /**
     * Get the phrase translated to the language in this class
     * 
     * @return Phrase translated to the language in this class
     * @see java.lang.String
     */
    public String getTranslatedString() {
        return this.transString;
    }
}
