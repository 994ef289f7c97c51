package com.zentatec.endpoint;

import com.zentatec.args.ArgDesc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Registry of {@link ServiceEndpointFactory}s, {@link ServiceEndpointManager}s
 * and {@link ServiceLocationInfo}s used to access services.
 * <p>
 *
 * @see #registerFactory
 * @see #accessService
 */
public class ServiceEndpointRegistry {
	
  private static Logger logger = Logger.getLogger("com.zentatec.endpoint.ServiceEndpointRegistry");
  private static String logPrefix = "ServiceEndpointRegistry";
  
	/**
	 * All state is static, so the registry is never instantiated.
	 */
	private ServiceEndpointRegistry() {}
		
	/**
	* The map of {@link ServiceEndpointFactory}s registered by {@link #registerFactory}.
	*/
	private static HashMap registeredFactories = new HashMap();
	
	/**
	* Registers a {@link ServiceEndpointFactory} for a service.
	* Does nothing if either argument is null.
	*
	* @param serviceName The name of the service.
	* @param serviceEndpointFactory The {@link ServiceEndpointFactory} used to create the {@link Endpoint}
		for the service.
	*/
	public static void registerFactory(String serviceName, ServiceEndpointFactory serviceEndpointFactory)
	{
		if (serviceName == null || serviceEndpointFactory == null) {
			return;
		}
		// A later registration under the same name replaces the earlier factory.
		registeredFactories.put(serviceName, serviceEndpointFactory);
	}
	
	static ServiceEndpointFactory getServiceEndpointFactory(String serviceName)
	{
		if (serviceName == null) {
			return null;
		}
		return (ServiceEndpointFactory) registeredFactories.get(serviceName);
	}
	
	/**
	* List of ServiceEndpointManagers registered by {@link #registerServiceEndpointManager}.
	*/
	private static Vector registeredEndpointManagers = new Vector();
	
	
  /**
   * Register a ServiceEndpointManager
   */
  public static void registerServiceEndpointManager(ServiceEndpointManager serviceEndpointManager)
  {
    if (serviceEndpointManager == null) {
      return;
    }
    // Each manager is kept once, compared by equals, so registering it twice has no further
    // effect.
    if (!registeredEndpointManagers.contains(serviceEndpointManager)) {
      registeredEndpointManagers.add(serviceEndpointManager);
    }
  }

  public static void deregisterServiceEndpointManager(ServiceEndpointManager serviceEndpointManager)
  {
    if (serviceEndpointManager == null) {
      return;
    }
    registeredEndpointManagers.remove(serviceEndpointManager);
  }
	
  static ServiceEndpointManager getInProcessServiceEndpointManager(String serviceName)
  {
    if (serviceName == null) {
      return null;
    }
    // Managers are checked in registration order. The first one that is providing and can provide
    // the name wins.
    Iterator it = registeredEndpointManagers.iterator();
    while(it.hasNext()) {
      ServiceEndpointManager sem = (ServiceEndpointManager) 
        it.next();
      if ( sem.isProvidingService() ) { // provides the service in-process
        if (sem.canProvide(serviceName)) {
          return sem;
        }
      }
    }
    return null;
  }
	
	private static HashMap registeredLocations = new HashMap();
	
	public static void registerServiceLocation(ServiceLocationInfo serviceLocationInfo)
	{
	  if (serviceLocationInfo == null) {
	    return;
	  }
	  String serviceName = serviceLocationInfo.getServiceName();
	  if (serviceName == null) {
	    return;
	  }
	  // A location without a host or without ports is not stored. Instead it removes any location
	  // held for that name, so this call also unregisters.
	  if (serviceLocationInfo.getHost() == null || serviceLocationInfo.getPorts() == null) {
	    // Unregister ServiceLocationInfo
	    registeredLocations.remove(serviceName);
	    return;
	  }
	  registeredLocations.put(serviceName, serviceLocationInfo);
	}
	
  public static ServiceLocationInfo getServiceLocationInfo(String serviceName)
  {
    if (serviceName == null) {
      return null;
    }
    return (ServiceLocationInfo) registeredLocations.get(serviceName);
		  
  }
  
	/**
	* Access a service:
	*   <ol>
	*     <li>Finds a {@link ServiceEndpointManager} whose <code>canAccess</code> method accepts
	*       the service name, or else one that accepts <code>"*"</code>.
	*     <li>Asks that {@link ServiceEndpointManager} to access the service.
	*   </ol>
	*
	* @param timeout passed on to the {@link ServiceEndpointManager}.
	* @param startThread passed on to the {@link ServiceEndpointManager}.
  *
	* @return The {@link Endpoint} for the service, or null if no {@link ServiceEndpointManager} can access it.
	*/
	public static Endpoint accessService(String serviceName, String host, int[] ports, int timeout, boolean startThread)
	{
	  // Find a service endpoint manager for this service,
	  // falling back to one that accepts any service
	  Iterator it = registeredEndpointManagers.iterator();
	  ServiceEndpointManager sem = null;
	  ServiceEndpointManager genericAccessSLIEndpoint = null;
	  // The loop never breaks, so the last registered manager wins in each group. A manager that
	  // accepts the name itself is always preferred over a "*" fallback, even one registered
	  // later.
	  while(it.hasNext()) {
	    ServiceEndpointManager accessSem = (ServiceEndpointManager) it.next();
	    if ( accessSem.canAccess(serviceName) ) {
	      sem = accessSem;
	    } else if (accessSem.canAccess("*")) {
	      genericAccessSLIEndpoint = accessSem;
	    }
	  }
	  if (sem == null) {
	    sem = genericAccessSLIEndpoint;
	  }
    
	  // Built only to label the log lines below.
	  ServiceLocationInfo sli = new ServiceLocationInfo(serviceName, host, ports);
	  // This local prefix shadows the static logPrefix field inside this method.
	  String logPrefix = "ServiceEndpointRegistry.accessService(" + sli + "): ";
	  
	  Endpoint endpoint = null;
	  if (sem == null) {
	    logger.info(logPrefix + "No ServiceEndpointManager can access the service.");
	  } else {
	    endpoint = sem.accessService(serviceName, host, ports, timeout, startThread);
	  }
	  logger.info(logPrefix + "Returning Endpoint: " + endpoint);
	  return endpoint;
	}
  
  private static final ArgDesc argDescs[] =
  {
    new ArgDesc("-server", 4),
    new ArgDesc("-client", 4),
  };

}
