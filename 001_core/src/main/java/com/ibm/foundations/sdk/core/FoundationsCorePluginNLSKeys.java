package com.ibm.foundations.sdk.core;

/**
 * Keys for looking up localized text in the plugin's message catalog. The string values are lookup
 * keys, not display text, so changing a value breaks the lookup unless the catalog entry is
 * renamed to match. The $NON-NLS-1$ markers tell Eclipse's string externalization tooling that
 * these literals are not themselves text to translate.
 */
public class FoundationsCorePluginNLSKeys {
		
	private static final String copyright = "(C) Copyright Example Software 2010."; //$NON-NLS-1$
	/** Localization key for copy_progress */
	public static final String COPY_PROGRESS = "copy_progress"; //$NON-NLS-1$ 
	/** Localization key for calendarConnector */
	public static final String CALENDAR_CONNECTOR = "calendarConnector"; //$NON-NLS-1$
	/** Localization key for scheduleManager */
	public static final String SCHEDULE_MANAGER = "scheduleManager"; //$NON-NLS-1$ 
	/** Localization key for statistics */
	public static final String STATISTICS = "statistics"; //$NON-NLS-1$ 
	/** Localization key for diiopCorba */
	public static final String DIIOP_CORBA = "diiopCorba"; //$NON-NLS-1$  
	/** Localization key for enterpriseConnectionServices */
	public static final String ENTERPRISE_CONNECTION_SERVICES = "enterpriseConnectionServices"; //$NON-NLS-1$ 
	/** Localization key for billing */
	public static final String BILLING = "billing"; //$NON-NLS-1$ 
	/** Localization key for httpServer */
	public static final String HTTP_SERVER = "httpServer"; //$NON-NLS-1$ 
	/** Localization key for imapServer */
	public static final String IMAP_SERVER = "imapServer"; //$NON-NLS-1$ 
	/** Localization key for ldapServer */
	public static final String LDAP_SERVER = "ldapServer"; //$NON-NLS-1$ 
	/** Localization key for popServer */
	public static final String POP_SERVER = "popServer"; //$NON-NLS-1$ 
	/** Localization key for remoteDebugServer */
	public static final String REMOTE_DEBUG_SERVER = "remoteDebugServer"; //$NON-NLS-1$ 
	/** Localization key for stats */
	public static final String STATS = "stats"; //$NON-NLS-1$ 
	/** Localization key for statCollector */
	public static final String STAT_COLLECTOR = "statCollector"; //$NON-NLS-1$
	/** Localization key for changeManager */
	public static final String CHANGE_MANAGER = "changeManager"; //$NON-NLS-1$  
	/** Localization key for roomsAndResources */
	public static final String ROOMS_AND_RESOURCES = "roomsAndResources"; //$NON-NLS-1$
	
	
	
	/** Localization key for equal to */
	public static final String EQUAL_TO = "equalTo"; ///$NON-NLS-1$
	/** Localization key for greater than */
	public static final String GREATER_THAN = "greaterThan"; //$NON-NLS-1$
	/** Localization key for less than */
	public static final String LESS_THAN = "lessThan"; ///$NON-NLS-1$
	/** Localization key for greater than or equal to */
	public static final String GREATER_THAN_OR_EQUAL = "greaterThanOrEqual"; //$NON-NLS-1$
	/** Localization key for less than or equal to */
	public static final String LESS_THAN_OR_EQUAL = "lessThanOrEqual"; //$NON-NLS-1$

}
