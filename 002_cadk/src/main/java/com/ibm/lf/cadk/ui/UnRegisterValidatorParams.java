package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/** Inner class used to wrap incoming requests to unregister a validator */
@ParamList
public class UnRegisterValidatorParams implements Serializable {
  private static final long serialVersionUID = 1L;
  /** Add-on name */
  @StructField(position = 1)
  private String addon;
  /** Validator Name */
  @StructField(position = 2)
  private String validator;

  /** Default constructor. */
  public UnRegisterValidatorParams() {
    // Empty strings rather than null, so a default instance returns empty names from both getters.
    this.addon = "";
    this.validator = "";
  }

  /**
   * Constructor.
   *
   * @param addonName add-on name
   * @param validatorName validator name
   */
  public UnRegisterValidatorParams(String addonName, String validatorName) {
    // No null check; null arguments are stored as given.
    this.addon = addonName;
    this.validator = validatorName;
  }

  /** add-on name */
  public String getAddon() {
    return this.addon;
  }

  /** validator name */
  public String getValidator() {
    return this.validator;
  }
}
