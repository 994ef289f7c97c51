package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/** Inner class used to wrap incoming requests to unregister an object */
@ParamList
public class UnRegisterParams implements Serializable {
  /**
   * Both fields stay null after the no-arg constructor until they are filled in.
   */
  private static final long serialVersionUID = 1L;
  /** Add-on name */
  @StructField(position = 1)
  private String addonName;
  /** Object Id */
  @StructField(position = 2)
  private String objectId;

  /** Default constructor. */
  public UnRegisterParams() {}

  /**
   * Constructor.
   *
   * @param addonName add-on name
   * @param objectId object id
   */
  public UnRegisterParams(String addonName, String objectId) {
    this.addonName = addonName;
    this.objectId = objectId;
  }

  /** add-on name */
  public String getAddonName() {
    // Null unless the two-argument constructor was used or the field was filled after
    // construction.
    return this.addonName;
  }

  /** object id */
  public String getObjectId() {
    return this.objectId;
  }
}
