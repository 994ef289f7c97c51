/*
 * Base type for installer steps: each step reads its settings from a PropertyList and returns
 * whether the installer should continue.
 */
package com.zentatec.nbinstaller;

import com.zentatec.utils.PropertyList;

import java.util.logging.Logger;

public abstract class InstallerAction {
	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.InstallerAction");
	
	public static final String PROP_APPNAME = "appname";
	public static final String PROP_INSTALLER_RESOURCES = "InstallerResources";
	
	
	/* Return value indicates whether processing should continue.
	 */
	public abstract boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi);
	
	/**
	 * Exact, case-sensitive match: "TRUE" or null gives false, unlike the equalsIgnoreCase checks
	 * in InstallDatabaseAction.
	 */
	public boolean isTrue(String propValue) {
		return "true".equals(propValue);
	}
}
