package com.ibm.lf.cadk.core;

import java.util.Date;

/**
 * This class extends the Event class and adds 
 * the time that the reconnection occurred.
 * <p>
 * <p>CORE API</p>
 * 
 *
 */
public class ReconnectEvent extends Event {
	
	/**
	 * The date that the reconnect came back.
	 */
	private Date reconnectionDate;

	/**
	 * Default constructor that sets the date to null.
	 */
	public ReconnectEvent() {
		// reconnectionDate stays null with this constructor.
		super("ReconnectEvent");
	}

	/**
	 * Constructor which allows the date the reconnection occurred.
	 * @param reconDate - Reconnection date.
	 */
	public ReconnectEvent(Date reconDate) {
		this();
		// The Date is stored, not copied, so changing it afterwards changes the event.
		reconnectionDate = reconDate;
	}

	/**
	 * Returns the reconnection date.
	 * @return The reconnection date.
	 */
	public Date getReconnectionDate() {
		return reconnectionDate;
	}

}
