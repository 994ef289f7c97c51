package com.ibm.lf.cadk.ui;

import java.util.List;

/**
 * User method function signatures need to match this interface in order to be registered.
 */
public interface WidgetRequestHandler {
  /**
   * Function name getter
   *
   * @return the name of the function. Used as lookup criterion.
   */
  public String getFunctionName();

  /**
   * A user implemented request handler method to be invoked. Must match the interface specification.
   * The input and output data types must be SUIL comply native types :
   * <ul>
   * <li>String</li>
   * <li>List<String></li>
   * <li>List<List<String>></li>
   * </ul>
   *
   * @return the response string
   * @param parameters string key, value pairs.
   *
   */
  public String handleRequest(final List<KeyValuePair> parameters);
}
