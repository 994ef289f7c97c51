package com.ibm.lf.cadk.core;

/**
 * This is the base class containing the requirements for an event.  Each event 
 * requires a name.  A second string entry is required for a UniBus signal match entry.  
 * The event callback interface takes this event as input from callback methods.  
 *  
 * @see com.ibm.lf.cadk.core.EventCallback
 *
 */
public abstract class Event {

	/**
	 * The name of the event. 
	 */
	String eventName;
	
	
	/**
	 * String entry used for a signal match (future use).
	 */
	String match;
	
	/**
	 * Constructs an event with no match field and the specified
	 * event name.
	 * @param name
	 *            Name of the event
	 */
	public Event(String name) {
		eventName = name;
		// The match field defaults to the empty string, not null.
		match = "";
	}

	/**
	 * Constructs an event with the specified event name
	 * and match field.
	 * @param name
	 *          Name of the event
	 * @param match
	 * 			Match field. 
	 */
	public Event(String name, String match) {
		eventName = name;
		this.match = match;
	}

	@Override
	public int hashCode() {
		// hashCode and equals use only the event name, so two events of the same type are equal
		// regardless of their data. A null name makes both throw NullPointerException.
		return eventName.hashCode();
	}
	
	
	@Override
	public String toString() {
		return eventName;
	}

	
	@Override
	public boolean equals(Object obj) {
			
		if (obj instanceof Event) {
			Event compEvent = (Event) obj;
			// obj must be an Event with a non-null name, otherwise compareTo throws.
			return (compEvent.eventName.compareTo(eventName) == 0);
		} else {
			return false;
		}
	}

	/**
	 * Fetches the event name.
	 * @return
	 * 		String value for the event name.
	 */
	protected String getName() {
		return eventName;
	}

	/**
	 * Fetches the match field of the event.
	 * @return
	 * 		String value of the match field.
	 */
	protected String getMatch() {
		return match;
	}
}
