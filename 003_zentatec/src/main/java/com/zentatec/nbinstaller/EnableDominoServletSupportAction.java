/*
 * Turns on Domino servlet support using the classpath items, file extensions and servlet
 * properties from the action's property list. The classpath setting is split on colons and the
 * extensions on commas. Every RequiredServletProperties sublist is flattened into name=value
 * strings, and any missing setting becomes an empty array. The arrays go to a DominoConfigManager
 * initialised from the installer's server info, and only an init failure returns false.
 */
package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoConfigManager;
import com.zentatec.utils.Convert;
import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

public class EnableDominoServletSupportAction extends InstallerAction
{
	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.EnableDominoServletSupportAction");

	private static final String PROP_REQUIRED_SERVLET_CLASSPATH_ITEMS_KEY =
		"RequiredServletClasspathItems";

	private static final String PROP_REQUIRED_SERVLET_FILE_EXTENSIONS_KEY =
		"RequiredServletFileExtensions";

	private static final String PROP_REQUIRED_SERVLET_PROPERTIES_KEY =
		"RequiredServletProperties";

	public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
	{
		String logPrefix = "ZentatecBlueInstaller: EnableDominoServletSupportAction: ";
		Properties props = propList.getSimpleProperties();

		String[] requiredServletClasspathItems = null;
		String rsci = props.getProperty(PROP_REQUIRED_SERVLET_CLASSPATH_ITEMS_KEY);
		if (rsci == null) {
			requiredServletClasspathItems = new String[0];
		} else {
			// Example: "a.jar:b.jar" becomes {"a.jar", "b.jar"}.
			requiredServletClasspathItems = rsci.split(":");
		}
		logger.info(logPrefix + PROP_REQUIRED_SERVLET_CLASSPATH_ITEMS_KEY + " is " +
			Convert.arrayToString(requiredServletClasspathItems));

		String[] requiredServletFileExtensions = null;
		String rsfe = props.getProperty(PROP_REQUIRED_SERVLET_FILE_EXTENSIONS_KEY);
		if (rsfe == null) {
			requiredServletFileExtensions = new String[0];
		} else {
			requiredServletFileExtensions = rsfe.split(",");
		}
		logger.info(logPrefix + PROP_REQUIRED_SERVLET_FILE_EXTENSIONS_KEY + " is " +
			Convert.arrayToString(requiredServletFileExtensions));

		Vector rsp =
			propList.getNamedPropertyList(PROP_REQUIRED_SERVLET_PROPERTIES_KEY);
		if (rsp == null) {
			rsp = new Vector();
		}
		Vector rspTmp = new Vector();
		// Each property of each named sublist adds one string. Example: a property Foo with value
		// 1 becomes "Foo=1".
		for (int i=0; i<rsp.size(); i++)
		{
			PropertyList pl = (PropertyList)rsp.elementAt(i);
			for( Iterator it = pl.iterator(); it.hasNext();)
			{
				Property prop = (Property)it.next();
				rspTmp.add("" + prop.getName() + "=" + prop.getValue());
			}
		}
		String[] requiredServletProperties = (String[])rspTmp.toArray(
			new String[rspTmp.size()]);
		logger.info(logPrefix + PROP_REQUIRED_SERVLET_PROPERTIES_KEY + " is " +
			Convert.arrayToString(requiredServletProperties));

		DominoConfigManager dcm = new DominoConfigManager();
		if (!dcm.init(nbi.getDominoServerInfo())) {
			logger.severe(logPrefix +
				"DominoConfigManager init failed.  Cannot continue!");
			return false;
		}

		dcm.enableServletSupport(
			requiredServletClasspathItems, requiredServletFileExtensions,
			requiredServletProperties);

		// Reached only after a successful init; the init-failure path returns before any servlet
		// settings are applied.
		dcm.term();

		logger.info(logPrefix + "Successfully enabled Domino servlet support.");

		return true;
	}
}
