package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * WidgetRequestParams is a wrapper class for SUIL function arguments that need to be passed on the
 * unibus as one single structure argument to match the unibus method call semantics.
 *
 */
@ParamList
public final class WidgetRequestParams implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * The single struct member, so the whole argument list travels as one structure.
   */
  @StructField(position = 1)
  private LinkedList<KeyValuePair> parameters;

  /**
   * Default no-arg constructor
   */
  public WidgetRequestParams() {}

  /**
   * Constructor.
   *
   * @param parameters
   *            list of key, value pairs for the function parameters.
   */
  public WidgetRequestParams(final List<KeyValuePair> parameters) {
    // Copies into a new list, so later changes to the caller's list do not show here. The pairs
    // themselves are shared, and a null list throws.
    this.parameters = new LinkedList<KeyValuePair>();

    for (int i = 0; i < parameters.size(); ++i) {
      this.parameters.addLast(parameters.get(i));
    }
  }

  /**
   * Creates an initial parameter list entry to pass the skeleton.
   */
  public void createSkeleton() {
    // Replaces any existing list with one default pair.
    this.parameters = new LinkedList<KeyValuePair>();
    this.parameters.add(new KeyValuePair());
  }

  /**
   * Returns the list of key, value pairs for the function parameters.
   *
   * @return a list of string key, value pairs
   */
  public List<KeyValuePair> getParameters() {
    // Returns the internal list. It is null after the no-arg constructor until a list is set.
    return this.parameters;
  }
}
