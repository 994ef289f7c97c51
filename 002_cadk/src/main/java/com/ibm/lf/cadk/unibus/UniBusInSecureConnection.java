package com.ibm.lf.cadk.unibus;

import java.io.IOException;

/**
 * Initializes an insecure connection to the UniBus midddleware.
 * 
 */
public final class UniBusInSecureConnection extends UniBusConnection {
    
    /**
     * Constructor that takes a host and port and creates a connection to
     * this particular connection.
     * 
     * @param host A host or IP address to connect to.
     * @param port A port to connect to.
     * 
     * @exception UniBusException thrown for problems with the logical or application
     * protocol or logic.
     * @exception IOException thrown to signify an I/O problem.
     */
    public UniBusInSecureConnection(String host, int port) throws UniBusException, IOException {
        super(host, port);
        reconnect();
    }
}
