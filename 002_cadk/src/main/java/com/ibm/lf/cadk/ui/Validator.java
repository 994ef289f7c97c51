/*
 * Adapts a typed validation callback to the generic function-request interface. The generic entry
 * casts the request to ValidationInput, copies the "_language" and "_context" entries from the
 * additional parameters into it, then calls the overridable typed function. functionSignature
 * supplies an empty ValidationInput as the parameter template.
 */
package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.crosscomm.FunctionErrorException;
import com.ibm.lf.cadk.crosscomm.FunctionRequestHandler;

import java.io.Serializable;
import java.util.Map;

/** Base Validator functionality, to be extended by user */
public class Validator implements FunctionRequestHandler {

  private String functionName;

  /**
   * Validator constructor
   *
   * @param functionName function name
   */
  public Validator(String functionName) {
    this.functionName = functionName;
  }

  /**
   * Implementation of FunctionRequestHandler method
   *
   * @return functionName
   */
  public final String getFunctionName() {
    return functionName;
  }

  /**
   * Subclasses override this; the default answers invalid (valid=false) with an empty message and
   * an empty suggested value.
   */
  public ValidationResult function(ValidationInput in) {
    // unknown returned by default
    return new ValidationResult();
  }

  public final Serializable function(Serializable req, Map<String, String> additionalParams)
      throws FunctionErrorException {
    ValidationInput in = (ValidationInput) req;
    // A null request passes the cast, so it is rejected here. A non-ValidationInput request fails
    // earlier with a ClassCastException.
    if (in == null) {
      throw new FunctionErrorException("Invalid validation input.");
    }
    if (!additionalParams.containsKey("_language")) {
      throw new FunctionErrorException("No page language given.");
    }
    // The language is set before the context is checked, so a request lacking "_context" has
    // already had its language changed when the exception is thrown.
    in.setLanguage(Language.languageValue(additionalParams.get("_language")));
    if (!additionalParams.containsKey("_context")) {
      throw new FunctionErrorException("No page context given.");
    }
    in.setContext(additionalParams.get("_context"));

    return function(in);
  }

  public final Serializable functionSignature() {
    return new ValidationInput();
  }

  public final boolean isVoid() {
    return false;
  }
}
