package com.zentatec.nitixblue;

import java.util.Properties;

/**
 * This adapter class provides default implementations for the methods described by
 * the NDCPlugin interface.
 * <p>
 * Classes that wish to be an NDC plug-in may extend this class, selectively overriding
 * only the methods they are interested in.
 */
public class NDCPluginAdapter
	implements NDCPlugin
{
	/**
	 * Method called to initialize the plugin object.
	 * <p>
	 * @param pluginProperties	the given properties that are specific to this Zentatec plugin
	 * @param context	the context object for this NDC daemon instance
	 * @return	true if successful, otherwise false.
	 */
	public boolean initialize(Properties pluginProperties, NDCContext context)
	{
		// Defaults make a subclass that overrides nothing inert: initialize always succeeds and
		// terminate does nothing.
		return true;	
	}

	/**
	 * Method called to terminate the plugin object.
	 * <p>
	 * @param pluginProperties	the given properties that are specific to this Zentatec plugin
	 * @param context	the context object for this NDC daemon instance
	 */
	public void terminate( Properties pluginProperties, NDCContext context )
	{
	}

	/**
	 * Method called to inform the plugin that an interesting event has occurred.
	 * <p>
	 * @param eventName		the name of the event
	 * @param eventParams	an array of parameters for the given event. 
	 * @return  true if the event was handled, or false if it was not handled.
	 */
	public boolean handleEvent(String eventName, Object[] eventParams)
	{
		// Every event is reported as not handled unless a subclass overrides this.
		return false;
	}
}
