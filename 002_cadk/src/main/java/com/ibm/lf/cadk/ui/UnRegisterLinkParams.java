package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/** Inner class used to wrap incoming requests to unregister a link */
@ParamList
public class UnRegisterLinkParams implements Serializable {
  /**
   * The value 1L must stay unchanged for as long as the serialized form stays compatible.
   */
  private static final long serialVersionUID = 1L;
  /** Add-on name */
  @StructField(position = 1)
  private String addon;
  /** Position to identify uniquely the link */
  @StructField(position = 2)
  private Integer position;

  /** Default constructor. */
  public UnRegisterLinkParams() {}

  /**
   * Constructor.
   *
   * @param addon add-on name
   * @param position link position in canvas
   */
  public UnRegisterLinkParams(String addon, int position) {
    this.addon = addon;
    this.position = position;
  }

  /** add-on name */
  public String getAddon() {
    return this.addon;
  }

  /** link position */
  public int getPosition() {
    // Unboxes position, so a default-constructed instance whose position was never filled throws
    // NullPointerException here.
    return this.position;
  }
}
