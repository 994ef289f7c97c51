package com.ibm.lf.cadk.crosscomm;

import com.ibm.lf.cadk.core.Event;
import com.ibm.lf.cadk.unibus.InMethodCallMessage;

/**
 * Event holding an UniBus event to be executed on a local object.
 * 
 * For use within the CADK. Cannot be overwritten.
 * 
 * @exclude
 * 
 */
public class FunctionRequestEvent extends Event {

	/**
	 * A null message makes the dispatcher drop the event without replying.
	 */
	private InMethodCallMessage message;

	/**
	 * For use within the Unibus only.
	 */
	public FunctionRequestEvent() {
		super("FunctionRequestEvent");
	}

	/**
	 * Used by the bus to wrap an incoming call. The event name comes from the no-argument
	 * constructor.
	 */
	public FunctionRequestEvent(InMethodCallMessage message) {
		this();
		this.message = message;
	}

	/**
	 * For use within the Unibus only.
	 * 
	 * @return InMethodCallMessage.
	 */
	public InMethodCallMessage getMessage() {
		return this.message;
	}
}
