package com.zentatec.domino;

import com.zentatec.args.ArgDesc;
import com.zentatec.args.ProgramArgs;
import com.zentatec.endpoint.Endpoint;
import com.zentatec.endpoint.ServiceEndpointFactory;
import com.zentatec.endpoint.ServiceEndpointRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.logging.Logger;

/** Endpoint subclass to provide services between a single side
  * connection endpoint pair.
  *
  */
public class DominoServiceEndpoint extends Endpoint
  {
  private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.zentatec.domino.DominoServiceEndpoint");
  private final String logPrefix = "DominoServiceEndpoint: ";


  // ----------------------------------------------
  // Static members to provide services on demand.
  // ----------------------------------------------
  public static final String ServerRegistration = "Domino:ServerRegistration";

  // Provide server registration services.  If non-null, new servers are
  // registered under its Domino domain name.
  private static DominoServerInfo dsi = null;


  // -------------------------------------------------------------------------
  // Static initialization to register factories.
  // -------------------------------------------------------------------------
  static
    {
    ServiceEndpointFactory serviceEndpointFactory = new ServiceEndpointFactory()
      {
      public Endpoint createServiceEndpoint(String serviceName, InputStream is, OutputStream os, boolean client)
        {
        return new DominoServiceEndpoint(is, os, client);
        }
      };
    // Register the endpoint factory with the registry.
    logger.info("DominoServiceEndpoint: Registering factories.");
    ServiceEndpointRegistry.registerFactory(ServerRegistration, serviceEndpointFactory);
    }


  // -----------------------------------------------------------------------------------------
  // Argument declarations.
  // -----------------------------------------------------------------------------------------
  public static final ArgDesc[] registerNewServer_S_ArgDescs =
    {
    new ArgDesc("registerNewServer", 18   ),
    new ArgDesc("-serverName"      , 20   ),
    new ArgDesc("-serverPassword"  , 16404)
    };
  public static final ArgDesc[] registerNewServer_C_ArgDescs =
    {
    new ArgDesc("registerNewServer", 18   ),
    new ArgDesc("-status"          , 1044 ),
    new ArgDesc("-serverName"      , 20   )
    };

  // -----------------------------------------------------------------------------------------



  private DominoServiceEndpoint(InputStream is, OutputStream os, boolean client)
    {
    super(is, os, client);
    }

  /** Called to configure the class for this server.
    *
    * This method must be invoked for this class to provide server registration.
    * Pass in null to turn off server registration service
    */
  public static void configureServerRegistrationServices(DominoServerInfo dsiLocal)
    {
    if ( dsiLocal != null )
      logger.info("DominoServiceEndpoint: Providing server registration service.");
    else
      logger.info("DominoServiceEndpoint: Not providing server registration service.");

    dsi = dsiLocal;
    }

  public void run()
    {
    // Only do this if on the server-side.
    if ( ! client ) super.run();
    }







  /** Client-side service invocation and response.
    */
  public boolean registerNewServer(String requestedServerName, String  serverPassword, StringBuffer actualServerName) throws IOException
    {
    String label = "DominoServiceEndpoint.registerNewServer[" + requestedServerName + "," + ((serverPassword == null) ? "pw:null" : "pw:non-null") + "]: ";
    logger.info(label + "Begin...");

    // Format Client-side request.
    Vector args = new Vector();
    args.add(registerNewServer_S_ArgDescs[0].getTag());
    args.add(registerNewServer_S_ArgDescs[1].getTag());
    args.add(requestedServerName);
    args.add(registerNewServer_S_ArgDescs[2].getTag());
    args.add(serverPassword);
    ProgramArgs pArgs = new ProgramArgs((String[])args.toArray(new String[args.size()]), registerNewServer_S_ArgDescs);
    send(pArgs);


    // Wait for  server-side response.
    pArgs = new ProgramArgs();
    receive(pArgs, null);

    // Process the result.
    boolean success = pArgs.getArg(registerNewServer_C_ArgDescs[1].getTag(), 0) == 0;
    actualServerName.setLength(0);
    if ( success )
      {
      actualServerName.append(pArgs.getArg(registerNewServer_C_ArgDescs[2].getTag(), requestedServerName));
      logger.info(label + "Success - actual server name is: " + actualServerName);
      }
    else
      logger.severe(label + "Failed!");


    return success;
    }

  /** Server-side service invocation and response.
    */
  public boolean registerNewServer_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException
    {
    if ( client ) return true;                  // Only the server side can process this request.


    String serverName     = pArgs.getArg("-serverName"    );
    String serverPassword = pArgs.getArg("-serverPassword");

    String label = "DominoServiceEndpoint.registerNewServer[" + serverName + "," + ((serverPassword == null) ? "pw:null" : "pw:non-null") + "]: ";
    logger.info(label + "Begin...");


    // Process the request.
    String assignedServerName = serverName;
    logger.info(label + "Assigned server name: " + assignedServerName);

    boolean success = false;                    // Assume the worst.
    if ( dsi == null )
      {
      // Not configured for services.  Fail the request.
      logger.info(label + "Not initialized for server registrations!");
      }
    else
      {
      DominoRegistrar domreg = new DominoRegistrar(null);
      domreg.init();
      logger.info(label + "Registering new server...");
      success = domreg.registerNewServer(dsi.getDominoDomainName(), assignedServerName, serverPassword, null);
      logger.info(label + "Registration " + (success ? "succeeded" : "failed!"));
      domreg.term();
      }


    // Format server-side response.
    Vector args = new Vector();
    args.add(registerNewServer_C_ArgDescs[0].getTag());
    args.add(registerNewServer_C_ArgDescs[1].getTag());
    args.add       (success ? "0" : "-1");
    args.add(registerNewServer_C_ArgDescs[2].getTag());
    args.add(assignedServerName);
    pArgs = new ProgramArgs((String[])args.toArray(new String[args.size()]), registerNewServer_C_ArgDescs);
    send(pArgs);

    return true;
    }
  }
