package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.ui.Language;

/**
 * This class extends the Event class and adds a single 
 * string entry for use as a signal enum entry.  The type 
 * of event is forced to Default Language Changed.
 * <p>
 * <p>CORE API</p>
 * <p>This class handles default language display and changes. This allows a
 * Dojo widget that extends LFModuleWidget to rely on it to provide the correct
 * language formatted UI. The onDefaultLanguageChanged()
 * and getDefaultLanguageChanged() event handlers will allow the LFModuleWidget
 * to switch the UI when the language is changed. It is up to the setMessages()
 * method in the application code (i.e. the
 * ModuleWidget-based class in a module) to retrieve the new strings for the new
 * default language.</p>
 * 
 *
 */
public class DefaultLanguageChanged extends Event
{
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private Language lang;
	
	/**
	 * Default constructor.
	 */
	public DefaultLanguageChanged()
	{
		// The name is fixed. Event equality and hash use only the name, so two
		// DefaultLanguageChanged events compare equal whatever their language.
		super("DefaultLanguageChanged");
	}
	
	/**
	 * Constructor that puts the language in the event.  Mainly used by the
	 * Core data factory to put the new default language in the event.
	 * @param language
	 *            the new default language
	 */
	public DefaultLanguageChanged(Language language)
	{
		this();
		// Stored as given; no check for null.
		this.lang = language;
	}
	
	/**
	 * Returns the new default language.  (This is the same value set by the Weaver).
	 * @return The new default language.
	 */
	public Language getDefaultLanguage()
	{
		return lang;
	}
}
