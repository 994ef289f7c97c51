/*
 * Holds a service name, host and port list that say where a service can be reached, and renders
 * them back as text. It can be built from an int array or from a comma-separated port string, and
 * getPortsList produces that same string form, so a location can pass through text and be parsed
 * back.
 */
package com.zentatec.endpoint;

import java.util.logging.Logger;

public class ServiceLocationInfo
{
  private static Logger logger = Logger.getLogger("com.zentatec.endpoint.ServiceLocationInfo");
  
  private final String   serviceName;
  private final String   host;
  private final int[]  ports;
  public ServiceLocationInfo(String serviceName, String host, int[] ports)
  {
    this.serviceName = serviceName;
    this.host        = host;
    this.ports       = ports;
  }
  public ServiceLocationInfo(String serviceName, String host, String ports)
  {
    this.serviceName = serviceName;
    this.host = host;
    if (ports == null || ports.length() == 0) {
      this.ports = null;
    } else {
      // Each comma-separated entry is parsed on its own, and an unparsable entry becomes 0:
      // "8080,x,9090" gives {8080, 0, 9090}. String.split drops trailing empty entries, so "80,"
      // gives {80}.
      String[] t = ports.split(",");
      this.ports = new int[t.length];
      for (int i = 0; i < t.length; ++i) {
        try {
          this.ports[i] = Integer.parseInt(t[i]);
        } catch (Exception e) {
          this.ports[i] = 0;
        }
      }
    }
  }
  public String getServiceName()
  {
    return serviceName;
  }
  public String getHost()
  {
    return host;
  }
  public int[] getPorts()
  {
    return ports;
  }
  /**
   * Returns "" for null or empty ports, and otherwise the form the string constructor accepts:
   * {8080, 9090} gives "8080,9090".
   */
  public String getPortsList()
  {
    if (ports == null || ports.length == 0) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ports.length; ++i) {
      if (i > 0) sb.append(',');
      sb.append("" + ports[i]);
    }
    return sb.toString();
  }
  
  /**
   * @param portIndex Index of the particular port within ports field.
   */
  public String getName(int portIndex) {
    
    // A host of "." denotes an in-process service
    if (".".equals(host)) {
      return "" + serviceName + "@in-process";
    }
    String port = "";
    // An out-of-range or negative index just leaves the port out: ports {80} with index 5 gives
    // "svc@host".
    if (ports != null && portIndex >= 0 && portIndex < ports.length) {
      port = ":" + ports[portIndex];
    }
    return "" + serviceName + "@" + host + port;
  } 
  
  public String toString()
  {
    // With null ports this still prints the colon, as in "svc@host:".
    return "" + serviceName + "@" + host + ":" + getPortsList();
  }
  
}
