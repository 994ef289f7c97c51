package com.zentatec.endpoint;

import com.zentatec.ssl.SSLContextException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

/**
 * <P><CODE>AbstractServiceEndpointManager</CODE> provides support for the manager
 * of a service running on another process on the same machine, or
 * running on a different machine.
 *
 */

public abstract class AbstractServiceEndpointManager extends ServiceEndpointManager {

    private static Logger logger =
        Logger.getLogger("com.zentatec.endpoint.AbstractServiceEndpointManager");

    /** The log prefix to be shown on all log messages */
    protected String logPrefix = "AbstractServiceEndpointManager";

    /**
     * For use by subclasses
     */

    protected AbstractServiceEndpointManager() { }

    /**
     * Sets the log prefix to be shown on all log messages, e.g.
     * "This Service:"
     *
     * @param logPrefix The log prefix
     */

    public void setLogPrefix(String logPrefix) {
        // If null, empty or a single space, set to empty string
        if((logPrefix == null) ||
           (logPrefix.length() == 0) ||
           (" ".equals(logPrefix)))
            this.logPrefix = "";
        // If already a ": " at end, leave it alone
        else if(logPrefix.endsWith(": "))
            this.logPrefix = logPrefix;
        // If only a ":", add a space at the end
        else if(logPrefix.endsWith(":"))
            this.logPrefix = logPrefix + ' ';
        // else add the ": "
        else
            this.logPrefix = logPrefix + ": ";
    }

    /**
     * Access the requested service, optionally redirecting to another
     * host and port if the service is not available on the host and ports
     * supplied.
     *
     * @param serviceName The name of the service to access
     * @param host The host on which it is hoped the service is running, or null if unknown
     * @param ports The ports on which it is hoped the service is running, or null if unknown
     * @param timeout The connect timeout, in milliseconds
     * @param threaded True to run the client in a new thread
     * @return A Endpoint connected to the client service
     */

    @Override
    public Endpoint accessService(String serviceName, String host, int[] ports, int timeout, boolean threaded) {

        // The registry only fills in what the caller left null; an explicit host or port list is
        // kept.
        if((host == null) || (ports == null)) {
            ServiceLocationInfo sli = ServiceEndpointRegistry.getServiceLocationInfo(serviceName);
            if(sli != null) {
                if(host == null)
                    host = sli.getHost();
                if(ports == null)
                    ports = sli.getPorts();
            }
        }

        // If no host, default to localhost
        if(host == null)
            host = "localhost";

        ServiceLocationInfo sli = new ServiceLocationInfo(serviceName, host, ports);
        ServiceClientThread clientThread = new ServiceClientThread(sli, timeout);
        if(threaded) {
            clientThread.start();
            clientThread.awaitConnection();     // Wait until the connection attempt has finished
        }
        else
            clientThread.run();         // Not threaded, run in the current thread
        // When not threaded, run() has already run the endpoint to completion, because run() calls
        // clientEndpoint.run() in this thread.
        return clientThread.getClientEndpoint();
    }

    /**
     * Make the client to the service
     */

    private class ServiceClientThread extends Thread {

        private ServiceLocationInfo sli;
        private int timeout;
        private Endpoint clientEndpoint;
        private final CountDownLatch connected = new CountDownLatch(1);

        /**
         * Constructs the thread.
         *
         * @param sli The location info for the desired service.
         * @param timeout The connect() timeout, in milliseconds
         */

        public ServiceClientThread(ServiceLocationInfo sli, int timeout) {
            // The name is fixed here, so after a redirect it still shows the first host.
            super("ServiceClientThread["+sli.getHost()+","+sli.getServiceName()+"]");
            this.sli = sli;
            this.timeout = timeout;
            // Daemon status lets the VM exit while the thread is still blocked on its streams.
            setDaemon(true);            // Ensure we don't hang the VM, if we're the only thread left
        }

        /**
         * Get the client service Endpoint
         *
         * @return The client service Endpoint
         */

        public Endpoint getClientEndpoint() {
            return clientEndpoint;
        }

        /**
         * Wait until the connection attempt has finished
         */

        private void awaitConnection() {
            try {
                connected.await();
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Run the thread
         */

        @Override
        public void run() {

            // An index of -1 is passed where no single port applies; connectToOutOfProcessService
            // passes the port index instead.
            logger.info(logPrefix+"Running ServiceClientThread to access service "+sli.getName(-1));

            try {
                attemptConnection();
            }
            finally {
                connected.countDown();
            }

            // The endpoint runs in this thread, so run() returns only when it ends. A null
            // endpoint means the connection failed and has already been logged.
            if(clientEndpoint != null)
                clientEndpoint.run();                   // Run in this thread
        }

        /**
         * If redirected, return to here. May have to make many passes to
         * sort it all out, but not more than MAX_REDIRECTS passes.
         */

        private void attemptConnection() {

            final int MAX_REDIRECTS = 10;

            // Every pass counts toward the limit, failed attempts as well as redirects. Ten
            // failures in a row therefore also end with the MAX_REDIRECTS message.
            for(int i = 0; i < MAX_REDIRECTS; i++) {

                Object [] streams;

                // A host of "." selects the in-process service, reached through pipes instead of a
                // socket.
                if(".".equals(sli.getHost()))
                    streams = connectToInProcessService();
                else
                    streams = connectToOutOfProcessService();

                // A failed connection ends the attempt at once, with no further passes. A result
                // must hold exactly two elements, an InputStream then an OutputStream, or the
                // casts below throw.
                if((streams == null) || (streams.length != 2)) {
                    logger.severe(logPrefix+"Failed to connect to service "+sli.getName(-1));
                    return;
                }

                InputStream inStream = (InputStream)streams[0];
                OutputStream outStream = (OutputStream)streams[1];

                // A false result means either success (clientEndpoint set) or failure
                // (clientEndpoint null). On failure the streams are closed and the loop tries the
                // same location again. On a redirect the streams are closed and the loop moves on
                // to the new location.
                accessService(inStream, outStream);             // A redirect updates sli
                if(clientEndpoint != null)                      // Will be null if failure or redirect
                    return;                                     // Success, we're done
                // Something failed or redirected - close the streams
                try {
                    if(inStream != null)
                        inStream.close();
                }
                catch(Exception e) { }
                try {
                    if(outStream != null)
                        outStream.close();
                }
                catch(Exception e) { }
                // Loop again
            }

            logger.severe(logPrefix+"Failed to access service "+sli.getName(-1)+" (MAX_REDIRECTS exceeded)");
        }

        /**
         * Access the service
         *
         * @param inStream The InputStream by which to communicate with the server
         * @param outStream The OutputStream by which to communicate with the server
         * @return TRUE if redirect occurred and the service should be accessed again, else FALSE
         */

        private boolean accessService(InputStream inStream, OutputStream outStream) {

            // First we send the accessService command to the server. It should reply with a redirect,
            // a failure or done.

            TempEndpoint te = new TempEndpoint(logPrefix, inStream, outStream, true);
            // Reply codes: 0 means accessed, 1 means refused, and 2 means redirected, with the new
            // location in te.redirectSLI.
            switch(te.accessService(sli.getServiceName())) {

                case TempEndpoint.SERVICE_OK:       // Accessed without redirect
                    logger.info(logPrefix+"Accessed service "+sli.getName(-1));
                    // Create the corresponding client endpoint.
                    ServiceEndpointFactory serviceEndpointFactory =
                        ServiceEndpointRegistry.getServiceEndpointFactory(sli.getServiceName());
                    // Returning false with clientEndpoint still null makes attemptConnection close
                    // the streams and retry.
                    if(serviceEndpointFactory == null) {
                        logger.severe(logPrefix+"No factory for service ("+sli.getServiceName()+")");
                        return false;
                    }
                    else {
                        // The final true marks this as the client side, matching the client-side
                        // TempEndpoint above. ServiceServerThread passes false.
                        clientEndpoint = serviceEndpointFactory.createServiceEndpoint(sli.getServiceName(),
                                inStream, outStream, true);
                        if(clientEndpoint == null)
                            logger.severe(logPrefix+"Failed to create client endpoint for service ("+
                                sli.getServiceName()+")");
                    }
                    return false;

                case TempEndpoint.SERVICE_ERR:      // Failure to access service
                    logger.severe(logPrefix+"Failed to access service "+sli.getName(-1));
                    return false;

                case TempEndpoint.SERVICE_REDIRECT: // Redirected to a different server
                    logger.severe(logPrefix+"Redirected from "+sli.getName(-1)+" to "+te.redirectSLI.getName(-1));
                    // Later passes use the redirected location. A redirect to host "." switches to
                    // the in-process path.
                    sli = te.redirectSLI;
                    return true;

                // An unknown reply is handled like a failure, so the streams are closed and the
                // location is retried.
                default:                            // Invalid return
                    return false;
            }
        }

        /**
         * Connect to out-of-process service
         *
         * @return The InputStream and OutputStream comprising the connection, else null
         */

        private Object[] connectToOutOfProcessService() {
            logger.info(logPrefix+"Connecting to service "+sli.getName(-1)+"...");
            int[] ports = sli.getPorts();
            // Ports are tried in order and the first one that connects wins. I/O and SSL errors
            // only move on to the next port; null is returned once every port has failed.
            for(int i = 0; i < ports.length; i++) {
                try {
                    // We want to connect to the specified host and port. Return if succeeded.
                    logger.info(logPrefix+"Connecting to service "+sli.getName(i)+"...");
                    Object [] streams = connect(sli.getHost(), ports[i], timeout);
                    logger.info(logPrefix+"Connected to service "+sli.getName(i));
                    return streams;
                }
                catch(IOException e) {                  // Log failure to connect
                    logger.info(logPrefix+"Failed to connect to "+sli.getName(i)+" ("+e+")");
                } 
                catch (SSLContextException se) {
                    logger.info(logPrefix+"Failed to establish an SSL connection to "+sli.getName(i)+" ("+se+")");
                }
            }
            return null;
        }

        /**
         * Connect to in-process service
         *
         * @return The InputStream and OutputStream comprising the connection, else null
         */

        private Object[] connectToInProcessService() {
            logger.info(logPrefix+"Connecting to service "+sli.getName(-1)+"...");
            // Create the piped streams connecting client and server, then
            // start the server service thread. Return the client streams.
            ServiceEndpointManager sem =
                ServiceEndpointRegistry.getInProcessServiceEndpointManager(sli.getServiceName());
            // Only an AbstractServiceEndpointManager can create a ServiceServerThread. Any other
            // manager, or none, fails the in-process connection.
            if((sem != null) && (sem instanceof AbstractServiceEndpointManager)) {
                try {
                    PipedInputStream pi1 = new PipedInputStream();
                    PipedOutputStream po1 = new PipedOutputStream();
                    // The two pipes are cross-wired. The server reads pi1, which is fed by po2,
                    // and writes po1, which feeds pi2. The client keeps pi2 and po2, so each side
                    // reads what the other writes. Piped streams are meant for two threads, which
                    // is why the server gets its own thread below.
                    PipedInputStream pi2 = new PipedInputStream(po1);
                    PipedOutputStream po2 = new PipedOutputStream(pi1);
                    ServiceServerThread sst = ((AbstractServiceEndpointManager)sem).createServiceServerThread(pi1, po1);
                    sst.start();            // Start the server in a new thread
                    logger.info(logPrefix+"Connected to service "+sli.getName(-1));
                    return new Object[] { pi2, po2 };
                }
                catch(IOException e) {                  // Log failure to connect
                    logger.info(logPrefix+"Failed to connect to "+sli.getName(-1)+" ("+e+")");
                }
            }
            else
                logger.info(logPrefix+"Failed to connect to "+sli.getName(-1));
            return null;
        }
    }

    /**
     * Connect via the supplied host and port
     *
     * @param host The host name to connect to
     * @param port The port to connect to
     * @param timeout The connect timeout, in milliseconds
     * @return The InputStream and OutputStream comprising the connection
     * @exception IOException if an I/O error occurs
     */

    protected abstract Object[] connect(String host, int port, int timeout)
        throws IOException, SSLContextException;

    /**
     * <P><CODE>ServiceServerThread</CODE> provides support for threads
     * which are responsible for providing a service.
     *
     */

    protected class ServiceServerThread extends Thread {

        private InputStream inputStream;
        private OutputStream outputStream;

        /**
         * Creates a <CODE>ServiceServerThread</CODE>
         *
         * @param inputStream The InputStream via which to communicate with the client
         * @param outputStream The OutputStream via which to communicate with the client
         *
         */

        public ServiceServerThread(InputStream inputStream, OutputStream outputStream) {
            super("ServiceServerThread");
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            // Daemon status lets the VM exit while the thread is still blocked on its streams.
            setDaemon(true);            // Ensure we don't hang the VM, if we're the only thread left
        }

        /**
         * Override Thread.run() to handle the accessService command and
         * then run the resulting service Endpoint.
         */

        @Override
        public void run() {

            logger.info(logPrefix+getName()+" starting up...");

            // Obtain the Endpoint via the accessService command. If that
            // fails, this thread will stop.

            TempEndpoint tempEndpoint = new TempEndpoint(logPrefix, inputStream, outputStream, false);
            // The server handles exactly one command, the client's accessService, before handing
            // the streams to the service endpoint.
            if(!tempEndpoint.runOneCommand()) {
                logger.severe(logPrefix+"ServiceServerThread: Failed to handle accessService command - exiting");
                return;
            }

            Endpoint endpoint = tempEndpoint.getServiceEndpoint();
            if(endpoint == null) {
                logger.severe(logPrefix+"ServiceServerThread: Failed to obtain service endpoint - exiting");
                return;
            }

            // Run the Endpoint in this thread

            endpoint.run();
            logger.info(logPrefix+getName()+"...ended.");
        }
    }

    /**
     * Create a ServiceServerThread
     *
     * @param inputStream The InputStream via which to communicate with the client
     * @param outputStream The OutputStream via which to communicate with the client
     */

    private ServiceServerThread createServiceServerThread(InputStream inputStream, OutputStream outputStream) {
        return new ServiceServerThread(inputStream, outputStream);
    }
}
