package com.ibm.foundations.sdk.core;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of the Foundations SDK core plug-in: the shared instance, logging to the platform log and
 * the plug-in's message catalog (FoundationsCorePluginResources.properties, keys in
 * FoundationsCorePluginNLSKeys).
 */
public class FoundationsCorePlugin extends Plugin {

	public static final String copyright = "(C) Copyright Example Software 2010."; //$NON-NLS-1$

	/** The plug-in id */
	public static final String PLUGIN_ID = "com.ibm.foundations.sdk.core"; //$NON-NLS-1$

	/** Base name of the message catalog */
	private static final String RESOURCE_BUNDLE = "com.ibm.foundations.sdk.core.FoundationsCorePluginResources"; //$NON-NLS-1$

	/** The shared instance */
	private static FoundationsCorePlugin plugin;

	/** The message catalog, loaded on first use */
	private static ResourceBundle resourceBundle;

	public FoundationsCorePlugin() {
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * @return
	 */
	public static FoundationsCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the text for the key from the message catalog, or the key itself when the catalog has none
	 * @param key
	 * @return
	 */
	public static String getResourceString(String key) {
		try {
			if (resourceBundle == null) {
				resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
			}
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the text for the key with {0}, {1} ... replaced by the arguments
	 * @param key
	 * @param args
	 * @return
	 */
	public static String getResourceString(String key, String[] args) {
		return MessageFormat.format(getResourceString(key), (Object[]) args);
	}

	/**
	 * Writes the exception to the platform log
	 * @param e
	 */
	public void logException(Throwable e) {
		getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, String.valueOf(e.getMessage()), e));
	}

	/**
	 * Writes the message to the platform log
	 * @param message
	 */
	public void logInfoMessage(String message) {
		getLog().log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}
}
