package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.core.Event;
import com.ibm.lf.cadk.unibus.UInt32;

import java.util.List;

/** <code>WidgetRequestEvent</code> collects all required information to invoke a SWLS function. */
public class WidgetRequestEvent extends Event {
  private String functionName; // name of the function to be invoked
  private String sender; // sender bus id
  private UInt32 replySerial; // request serial number
  private WidgetRequestParams params;

  /** Default constructor. */
  public WidgetRequestEvent() {
    // The name "WidgetRequestEvent" is passed to Event. The data constructor reaches it through
    // this().
    super("WidgetRequestEvent");
  }

  /**
   * Constructor for a WidgetRequestEvent with data.
   *
   * @param functionName the name of the function to be invoked
   * @param sender request initiator unibus address
   * @param replySerial reply serial number
   * @param params parameter wrapper for call arguments
   */
  public WidgetRequestEvent(
      String functionName, String sender, UInt32 replySerial, WidgetRequestParams params) {
    // Runs the default constructor first so the event name is set before the fields.
    this();
    this.functionName = functionName;
    this.replySerial = replySerial;
    this.params = params;
    this.sender = sender;
  }

  /**
   * @return the functionName
   */
  public String getFunctionName() {
    return functionName;
  }

  /**
   * @return the sender
   */
  public String getSender() {
    return sender;
  }

  /**
   * @return the replySerial
   */
  public UInt32 replySerial() {
    return replySerial;
  }

  /**
   * @return the request parameter key/value pairs
   */
  public List<KeyValuePair> getParameters() {
    // Returns the list held by params, not a copy. Throws NullPointerException when params is
    // null, as after the default constructor.
    return params.getParameters();
  }
}
