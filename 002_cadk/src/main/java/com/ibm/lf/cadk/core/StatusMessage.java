package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * 
 * Holds status and message for handler and remote client identifier.
 * 
 * For use within the CADK. Cannot be overwritten.
 * 
 * @exclude
 * 
 */
public final class StatusMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum SpecificStatus {
		DISABLED(0), STARTING(1), CONFIGURING(2), RUNNING(3), STOPPING(4), STOPPED(
				5), BROKEN(6);

		private Integer val;

		SpecificStatus(int val) {

			this.val = new Integer(val);
		}

		protected Integer getValue() {
			return val;
		}

		/**
		 * Values outside 0 to 6 fall through the switch and map to DISABLED, so an unknown code is
		 * never rejected.
		 */
		protected static SpecificStatus getStatusVal(int val) {
			SpecificStatus thisStatus = DISABLED;
			switch (val) {
			case 0:
				thisStatus = DISABLED;
				break;
			case 1:
				thisStatus = STARTING;
				break;
			case 2:
				thisStatus = CONFIGURING;
				break;
			case 3:
				thisStatus = RUNNING;
				break;
			case 4:
				thisStatus = STOPPING;
				break;
			case 5:
				thisStatus = STOPPED;
				break;
			case 6:
				thisStatus = BROKEN;
				break;
			}
			return thisStatus;
		}
	}

	/**
	 * Positions 1 to 3 fix the marshalled field order. Renumbering one changes the wire layout.
	 */
	@StructField(position = 1)
	private Integer status;

	/* note: each parameter must be exported */
	@StructField(position = 2)
	private Integer unused;

	@StructField(position = 3)
	private String message;

	/**
	 * This constructor is for the Unibus only.
	 */
	public StatusMessage() {
		// Non-null defaults. A status of 0 reads back as DISABLED.
		this.status = 0;
		this.unused = 0;
		this.message = "";
	}

	/**
	 * 
	 * @param message
	 *            status message
	 */
	public StatusMessage(StatusMessage message) {
		// Copies references. The copy shares the same immutable Integer and String instances.
		this.status = message.status;
		this.unused = message.unused;
		this.message = message.message;
	}

	/**
	 * Constructor.
	 * 
	 * @param status
	 *            Any value from StatusMessage.SpecificStatus.
	 * @param message
	 *            A message.
	 */
	public StatusMessage(SpecificStatus status, String message) {
		// Stores the numeric code, because the struct field is an Integer rather than the enum.
		this.status = status.getValue();
		this.unused = new Integer(0);
		this.message = message;
	}

	/**
	 * Protected. This method is only for use within the Unibus.
	 * 
	 * @return unused.
	 */
	protected int getUnused() {
		return (this.unused).intValue();
	}

	/**
	 * 
	 * @return Any value such as, DISABLED, STARTING, CONFIGURING, etc.
	 */
	public SpecificStatus getStatus() {
		return StatusMessage.SpecificStatus.getStatusVal(status);
	}

	/**
	 * 
	 * @return This string is up to the interface developer.
	 */
	public String getMessage() {
		return this.message;
	}
}
