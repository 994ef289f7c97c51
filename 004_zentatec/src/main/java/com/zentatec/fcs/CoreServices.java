package com.zentatec.fcs;

import com.zentatec.endpoint.Endpoint;
import com.zentatec.endpoint.ServiceEndpointFactory;
import com.zentatec.endpoint.ServiceEndpointRegistry;
import com.zentatec.endpoint.ServiceLocationInfo;
import com.zentatec.endpoint.SocketServiceEndpointManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.logging.Logger;

/**
 *
 * <P>To detach a service from this bundle, call detach(service).</P>
 */

public class CoreServices {

    private static Logger logger = Logger.getLogger("com.zentatec.fcs.CoreServices");

// Service Names and Service Info

    /** The service name of the User Management Service. */
    private static final String UserManagementService = "Core:UserManagement";

    /** The service name of the File Transfer Service. */
    private static final String FileTransferService = "Core:FileTransfer";

    /** The ports used by the core services. */
    private static final int[] LFCoreSEMPorts  = new int[] { 49000 };

    /** The SocketServiceEndpointManager for our Core Services components.
        Created using the proxy port from the LFCoreServicesProxyPort property. */
    private static SocketServiceEndpointManager sem = null;

// ServiceLocationInfo for all core services.

    /** Service Locations for our services.  Services using "." as the host
        are provided in-process. */
    private static final ServiceLocationInfo[] CoreServiceLocations = new ServiceLocationInfo[] {
        new ServiceLocationInfo(UserManagementService, ".",  LFCoreSEMPorts),
        new ServiceLocationInfo(FileTransferService,  null, LFCoreSEMPorts)
        // To add a new Core Service, add it here
    };

// ServiceEndpointFactory

    static {
        ServiceEndpointFactory serviceEndpointFactory = new ServiceEndpointFactory() {
            public Endpoint createServiceEndpoint(String serviceName, InputStream inStream,
                                                  OutputStream outStream, boolean clientSide) {
                if (UserManagementService.equals(serviceName)) {
                    return new UserManagementServiceEndpoint(inStream, outStream, clientSide);
                } else if (FileTransferService.equals(serviceName)) {
                    return new FileTransferServiceEndpoint(inStream, outStream, clientSide);
                }
                return null;
            }
        };
        logger.info("CoreServices: Registering factories.");
        ServiceEndpointRegistry.registerFactory(UserManagementService, serviceEndpointFactory);
        ServiceEndpointRegistry.registerFactory(FileTransferService, serviceEndpointFactory);
    }

//  Set up and register the Core Services with the ServiceEndpointRegistry.

    static {
        int proxyPort = 0;
        String proxyProp = System.getProperty("LFCoreServicesProxyPort", "0");
        try {
            proxyPort = Integer.parseInt(proxyProp);
        } catch (NumberFormatException e) {
            logger.info("CoreServices: Invalid proxy port: "+proxyProp);
        }
        sem = new SocketServiceEndpointManager("CoreServices", proxyPort);
        // An initially empty list of services, which then are added to below...
        Vector accessibleServices = new Vector();
        Vector providedServices = new Vector();
        for (int i=0; i<CoreServiceLocations.length; i++) {
            ServiceLocationInfo sli = CoreServiceLocations[i];
            accessibleServices.add(sli.getServiceName());
            if (".".equals(sli.getHost())) {
                providedServices.add(sli.getServiceName());
            }
        }
        sem.addAccessibleServices(accessibleServices);
        sem.addProvidedServices(providedServices);
        if (providedServices.size() > 0) {
            logger.info("CoreServices: Providing "+providedServices.size()+" in-process services.");
            sem.provideService(true);
        }
        logger.info("CoreServices: Registering Service Endpoint Manager: "+sem);
        ServiceEndpointRegistry.registerServiceEndpointManager(sem);
        logger.info("CoreServices: Registering service locations.");
        for (int i=0; i<CoreServiceLocations.length; i++) {
            ServiceLocationInfo sli = CoreServiceLocations[i];
            ServiceEndpointRegistry.registerServiceLocation(sli);
        }
    }

// Core Service Fetching

    private CoreServices() { }

    /** Provide a file transfer service on the given port for the machine. */
    public static void provideFileTransferService(int port) {
        SocketServiceEndpointManager sem = new SocketServiceEndpointManager(FileTransferService, port);
        sem.addProvidedService(FileTransferService);
        logger.warning("CoreServices: Providing File Transfer Service on port "+port+".");
        sem.provideService(true);
        ServiceEndpointRegistry.registerServiceEndpointManager(sem);
    }

    /** Gets the User Management Service.  The User Management Service returned is
        authenticated with the given credentials. */
    public static UserManagementService getUserManagementService(String host, CoreServiceAccessCredentials creds)
        throws CoreServiceAccessUnauthenticatedException {
        UserManagementService service = (UserManagementService)ServiceEndpointRegistry.accessService(
            UserManagementService, host, null, 5000, false);
        authenticateOrDetach(service, creds);
        return service;
    }

    /** Gets the File Transfer Service.  The File Transfer Service returned is
        authenticated with the given credentials. */
    public static FileTransferService getFileTransferService(String host, int[] ports, CoreServiceAccessCredentials creds)
        throws CoreServiceAccessUnauthenticatedException {
        FileTransferService service = (FileTransferService)ServiceEndpointRegistry.accessService(
            FileTransferService, host, ports, 5000, false);
        authenticateOrDetach(service, creds);
        return service;
    }

    /** Authenticates a service that was found; one that refuses the credentials is detached. */
    private static void authenticateOrDetach(AuthenticatedCoreService service, CoreServiceAccessCredentials creds)
        throws CoreServiceAccessUnauthenticatedException {
        if (service == null) {
            return;
        }
        boolean authenticated = false;
        try {
            service.authenticate(creds);
            authenticated = true;
        } finally {
            if (!authenticated) {
                detach(service);
            }
        }
    }

// detach

    /** Detach a service by closing its endpoint.
        You should always call this when you are finished with your service. */
    public static void detach(Object service) {
        if (service instanceof Endpoint) {
            ((Endpoint)service).close();
        }
    }

}
