package com.ibm.lf.cadk.core;

/**
 * This class is an event
 * object that is triggered by a UniBus signal from the UniBusClient.  
 * This signal will be converted to an event object and the added to the event queue. 
 * The signal will then be passed to the {@link com.ibm.lf.cadk.core.EventCallback} interface
 * of the widget/module for processing. Note: No client side handling is necessary for this event. 
 * <p>
 * <p>CORE API</p>
 * 
 *
 */
public final class HeartbeatReceived extends Event
{
	private String addonSender;
	private HeartbeatStatus status;
	
	/**
	 * This constructor will create an event with a blank
	 * Addon identifier and null Heartbeat status object. 
	 */
	public HeartbeatReceived() {
		// Gives an empty addon id and a null status, so callers of getStatus must allow for null.
		this("", null);
	}

	/**
	 * This constructor will create an event based on the 
	 * data passed into the method.
	 * @param addon The identifier of the addon sending the heartbeat.
	 * @param hbs The heartbeat status object containing the details of the heartbeat message.
	 */
	protected HeartbeatReceived(String addon, HeartbeatStatus hbs)
	{
		// The match string is a D-Bus match rule for the same interface and member that
		// CoreSignalCallback checks for heartbeats.
		super("HeartbeatReceived", "type='signal',interface='heartbeat.status',member='HeartbeatStatus'");
		addonSender = addon;
		status = hbs;			
	}

	/**
	 * Fetches the addon id of the addon sending the heartbeat.
	 * @return The identifier of the addon sending the heartbeat.
	 */
	public String getAddonId() {
		return addonSender;
	}
	
	/**
	 * Fetches the heart beat status message.
	 * @return The heartbeat status object containing the details of the heartbeat message.
	 */
	public HeartbeatStatus getStatus() {
		return status;
	}
}
