/*
 * Runs the accessService handshake over an endpoint's streams. The client side calls
 * accessService, which sends the service name and reads back a status and an optional redirect
 * location. The server side, in accessService_handleCommand, asks ServiceEndpointRegistry for a
 * factory and builds the real service endpoint on the same streams. If that fails, it looks up a
 * registered ServiceLocationInfo to offer as a redirect. getServiceEndpoint is non-null only after
 * the server side has created an endpoint, and redirectSLI is set only on the client side.
 */
package com.zentatec.endpoint;

import com.zentatec.args.ArgDesc;
import com.zentatec.args.ProgramArgs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* This class is a temporary endpoint which handles the service name access,
* and potentially creates the corresponding endpoint using the registered {@link ServiceEndpointFactory}.
* The client side receives the status of this exchange and any redirect location.
*/
class TempEndpoint extends Endpoint {
  /**
   * Messages go to the logger named for AbstractServiceEndpointManager, so they follow that
   * logger's configuration.
   */
  private static Logger logger = Logger.getLogger("com.zentatec.endpoint.AbstractServiceEndpointManager");
  private String logPrefix;
  private InputStream inputStream;
  private OutputStream outputStream;
  private Endpoint serviceEndpoint;
  
  public TempEndpoint(String logPrefix, InputStream inputStream, OutputStream outputStream, boolean client) {
    super(inputStream, outputStream, client);
    this.logPrefix = logPrefix;
    this.inputStream = inputStream;
    this.outputStream = outputStream;
  }
  
  public Endpoint getServiceEndpoint() {
    return serviceEndpoint;
  }
  
  /**
   * Request layout: index 0 is the command tag and index 1 the option for the service name, in the
   * order accessService writes them.
   */
  private static final ArgDesc[] accessService_S_ArgDescs = {
    new ArgDesc("accessService", 18),
    new ArgDesc("-name", 20),
  };
  
  /**
   * Reply layout, read by index in both methods: 1 is the status, 2 the redirect service, 3 the
   * redirect host and 4 the redirect ports.
   */
  private static final ArgDesc[] accessService_C_ArgDescs = {
    new ArgDesc("accessService", 18),
    new ArgDesc("-status", 1044),
    new ArgDesc("-redirectService", 4),
    new ArgDesc("-redirectHost", 4),
    new ArgDesc("-redirectPorts", 4),
  };
  
  /**
   * These codes travel as decimal text in the status value of the reply.
   */
  public static final int SERVICE_OK = 0;
  public static final int SERVICE_ERR= 1;
  public static final int SERVICE_REDIRECT = 2;
  
  /**
   * Assigned only when a reply carries at least one redirect field, and left unchanged otherwise.
   */
  public ServiceLocationInfo redirectSLI;
  
  public int accessService(String name) {
    try {
      // Three slots: the command tag, the name option tag, then the name itself.
      String args[] = new String[3];
      int arg = 0;
      args[arg++] = accessService_S_ArgDescs[0].getTag();
      args[arg++] = accessService_S_ArgDescs[1].getTag();
      args[arg++] = name;
      ProgramArgs pArgs = new ProgramArgs(args, accessService_S_ArgDescs);
      send(pArgs);
      // A fresh ProgramArgs receives the reply, so none of the request's values can be mistaken
      // for reply fields.
      pArgs = new ProgramArgs();
      receive(pArgs, null);
      String redirectService = pArgs.getArg(accessService_C_ArgDescs[2].getTag());
      String redirectHost = pArgs.getArg(accessService_C_ArgDescs[3].getTag());
      String redirectPorts = pArgs.getArg(accessService_C_ArgDescs[4].getTag());
  	  // Any single redirect field is enough. Missing ports reach the string constructor as null
  	  // and give null ports.
  	  if (redirectService != null || redirectHost != null || redirectPorts != null) {
  	    redirectSLI = new ServiceLocationInfo(redirectService, redirectHost, redirectPorts);
  	  }
      // A reply without a status counts as SERVICE_ERR.
      return pArgs.getArg(accessService_C_ArgDescs[1].getTag(), SERVICE_ERR);
    } catch (IOException e) {
      logger.log(Level.SEVERE, logPrefix + "Error accessing service (" + name + ")", e);
      return SERVICE_ERR;
    }
  }
  
  /**
  * Handles an accessService command and sends the status and any redirect location back to the client.
  */
  public boolean accessService_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException {
    // The client side never serves requests, so it ignores the command but still reports it as
    // handled.
    if (client) {
      // We just sent a command, we shouldn't receive another similar one.
      return true;
    }
    String serviceName = pArgs.getArg("-name");
    int status = SERVICE_ERR;
    logger.info(logPrefix + "Handling access request for service (" + serviceName + ")");
    // Tags the handling thread with the service name, so later log lines can be traced to it.
    Thread.currentThread().setName(Thread.currentThread().getName() + "[" + serviceName + "]");
    ServiceEndpointFactory serviceEndpointFactory = ServiceEndpointRegistry.getServiceEndpointFactory(serviceName);
    if (serviceEndpointFactory == null) {
      logger.severe(logPrefix + "No factory for service (" + serviceName + ")");
    } else {
      // The factory gets this connection's own streams with client set to false, so the service
      // endpoint takes over the connection after the reply is sent.
      serviceEndpoint = serviceEndpointFactory.createServiceEndpoint(
        serviceName, 
        inputStream,
        outputStream,
        false
      );
      if (serviceEndpoint == null) {
        logger.severe(logPrefix + "Failed to create endpoint for service (" + serviceName + ")");
      } else {
        logger.info(logPrefix + "Created endpoint for service (" + serviceName + ")");
        status = SERVICE_OK;
      }
    }
    String redirectService = null;
    String redirectHost = null;
    String redirectPorts = null;
    // A redirect is looked up only when no endpoint could be created.
    if (status == SERVICE_ERR) {
      // Check for redirect ServiceLocationInfo
      ServiceLocationInfo sli = ServiceEndpointRegistry.getServiceLocationInfo(serviceName);
      if (sli != null) {
        redirectService = sli.getServiceName();
        redirectHost = sli.getHost();
        redirectPorts = sli.getPortsList();
        // An empty port list is dropped so that no redirect-ports field with an empty value is
        // sent.
        if (redirectPorts.length() == 0) {
          redirectPorts = null;
        }
      }
    }
    Vector args = new Vector();
    args.add(accessService_C_ArgDescs[0].getTag());
    // Any redirect field overrides the status. For example, with no factory and a location of host
    // "h" with no ports, the reply carries the service and host and status 2.
    if (redirectService != null) {
      args.add(accessService_C_ArgDescs[2].getTag());
      args.add(redirectService);
      status = SERVICE_REDIRECT;
    }
    if (redirectHost != null) {
      args.add(accessService_C_ArgDescs[3].getTag());
      args.add(redirectHost);
      status = SERVICE_REDIRECT;
    }
    if (redirectPorts != null) {
      args.add(accessService_C_ArgDescs[4].getTag());
      args.add(redirectPorts);
      status = SERVICE_REDIRECT;
    }
    // The status is appended last, after any redirect fields have had the chance to change it.
    args.add(accessService_C_ArgDescs[1].getTag());
    args.add("" + status);
    send(new ProgramArgs((String[])args.toArray(new String[args.size()]), accessService_C_ArgDescs));
    // Reports the command as handled even when the service could not be provided, since the status
    // already tells the client.
    return true;
  }
}
