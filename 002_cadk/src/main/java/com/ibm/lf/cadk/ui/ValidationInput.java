package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/** Validation Input Parameters: current field name, current field value */
@ParamList
public class ValidationInput implements Serializable {
  private static final long serialVersionUID = 1L;
  /** Full function name, formated as <addon>.<validator> */
  @StructField(position = 1)
  private String validator;
  /** Field name */
  @StructField(position = 2)
  private String field;
  /** Field value */
  @StructField(position = 3)
  private String value;
  /**
   * Language used by the IA to translate into user friendly messages.
   */
  private Language lang;
  /**
   * lang and context carry no StructField position. Validator fills them from the request's
   * additional parameters, not from the struct.
   */
  private String context;

  /** Validation input constructor */
  public ValidationInput() {
    // Defaults are empty strings, English and an empty context, so no getter returns null on a
    // default instance.
    this.validator = "";
    this.field = "";
    this.value = "";
    this.lang = Language.ENGLISH;
    this.context = "";
  }

  /**
   * Validation input constructor with parameters
   *
   * @param validator Full validator name, formatted as <addon>.<validator>
   * @param field field name
   * @param value field value
   */
  protected ValidationInput(String validator, String field, String value) {
    // Protected, so only this package or subclasses build filled inputs. No null checks are made
    // on the arguments.
    this.validator = validator;
    this.field = field;
    this.value = value;
    this.lang = Language.ENGLISH;
    this.context = "";
  }

  /**
   * Internal method to set desired localized language.
   *
   * @param lang language to use in translations
   */
  protected void setLanguage(Language lang) {
    // No null check; passing null makes getValidationLanguage return null.
    this.lang = lang;
  }

  /**
   * Internal method to set the current context.
   *
   * @param context current context for logging
   */
  protected void setContext(String context) {
    this.context = context;
  }

  /**
   * Getter method for the validator field included in the input.
   *
   * @return validator, full validator name, formatted as <addon>.<validator>
   */
  public String getValidator() {
    return this.validator;
  }

  /**
   * Getter method for the field field included in the input.
   *
   * @return field name
   */
  public String getField() {
    return this.field;
  }

  /**
   * Getter method for the value field included in the input.
   *
   * @return field value
   */
  public String getValue() {
    return this.value;
  }
  /**
   * Getter method for the language value included in the request.
   *
   * @return language
   */
  public Language getValidationLanguage() {
    return this.lang;
  }
  /**
   * Getter method for the context included in the request.
   *
   * @return context
   */
  public String getContext() {
    return this.context;
  }
}
