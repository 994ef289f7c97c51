package com.zentatec.nitixblue;

import java.util.Properties;

/**
 * Defines the common interface that all NDC plug-in classes
 * must support. This allows NDC to process extension events in a generic fashion.
 * <p>
 */
public interface NDCPlugin
{
	// the asynchronous event types
	public static final String HandleCommand = "NDC:HandleCommand";
	/**
	 * Event names are compared with equals, so they must match exactly. For ReportStatus,
	 * IdbNDCPlugin requires eventParams[0] to be a PrintStream and writes an HTML fragment to it.
	 */
	public static final String ReportStatus = "NDC:ReportStatus";
	public static final String NDCReady = "NDC:NDCReady";
	public static final String CheckLicensing = "NDC:CheckLicensing";

	/**
	 * Method called to initialize the plugin object.
	 * <p>
	 * @param pluginProperties	the given properties that are specific to this Zentatec plugin
	 * @param context	the context object for this NDC daemon instance
	 * @return	true if successful, otherwise false.
	 */
	public boolean initialize( Properties pluginProperties, NDCContext context );

	/**
	 * Method called to terminate the plugin object.
	 * <p>
	 * @param pluginProperties	the given properties that are specific to this Zentatec plugin
	 * @param context	the context object for this NDC daemon instance
	 */
	public void terminate( Properties pluginProperties, NDCContext context );

	/**
	 * Method called to inform the plugin that an interesting event has occurred.
	 * <p>
	 * @param eventName		the name of the event
	 * @param eventParams	an array of parameters for the given event. 
	 * @return  true if the event was handled, or false if it was not handled.
	 */
	public boolean handleEvent(String eventName, Object[] eventParams);
}
