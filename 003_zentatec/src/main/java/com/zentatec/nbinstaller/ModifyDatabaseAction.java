/*
 * Applies the shared database modifications from DatabaseActionBase to an already installed
 * database named by the "db" property, without copying or creating anything.
 */
package com.zentatec.nbinstaller;

import com.zentatec.utils.PropertyList;

import java.util.Properties;
import java.util.logging.Logger;

public class ModifyDatabaseAction extends DatabaseActionBase {
	
	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.ModifyDatabaseAction");
	
	private static final String PROP_DB = "db";
	
	public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi) {
		Properties props = propList.getSimpleProperties();
		
		// Passed on unchecked, so a missing property reaches performDatabaseModifications as null.
		String dbName = props.getProperty(PROP_DB);
		return performDatabaseModifications(propList, nbi, dbName);
	}
}
