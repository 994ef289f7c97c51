package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/** Validation Result */
@ParamList
public class ValidationResult implements Serializable {
  private static final long serialVersionUID = 1L;
  /** Validation result */
  @StructField(position = 1)
  private Boolean valid;
  /** Message, if invalid value */
  @StructField(position = 2)
  private String message;
  /** Suggested value, if invalid value */
  @StructField(position = 3)
  private String suggestedValue;

  /** Unknown result */
  public ValidationResult() {
    // Documented as unknown, but stored as not valid with empty texts, so callers cannot tell it
    // apart from a plain failure.
    this.valid = false;
    this.message = "";
    this.suggestedValue = "";
  }

  /**
   * Validation result
   *
   * @param value validation result
   * @param message message explaining validation
   * @param suggestedValue suggested value
   */
  public ValidationResult(boolean value, String message, String suggestedValue) {
    // message and suggestedValue are stored as given, null included.
    this.valid = value;
    this.message = message;
    this.suggestedValue = suggestedValue;
  }

  /**
   * Setter method for the validation result field included in the result.
   *
   * @param validationResult validation result
   */
  public void setValid(boolean validationResult) {
    this.valid = validationResult;
  }
  /**
   * Setter method for the message field included in the result.
   *
   * @param message message
   */
  public void setMessage(String message) {
    this.message = message;
  }
  /**
   * Setter method for the suggested value field included in the result.
   *
   * @param suggestedValue suggested value
   */
  public void setSuggestedValue(String suggestedValue) {
    this.suggestedValue = suggestedValue;
  }
  /**
   * Getter method for the validation result field included in the result.
   *
   * @return validation result
   */
  public boolean getValid() {
    // Every constructor and setValid assigns valid, so unboxing here does not fail for instances
    // built by this class.
    return this.valid;
  }
  /**
   * Getter method for the message field included in the result.
   *
   * @return message
   */
  public String getMessage() {
    return this.message;
  }
  /**
   * Getter method for the suggested value field included in the result.
   *
   * @return suggestedValue
   */
  public String getSuggestedValue() {
    return this.suggestedValue;
  }
}
