/*
 * Adapts the generic Endpoint for addon services that need authorization: the server end of a
 * connection marks itself auth-required and runs the inherited loop, while the client end does
 * neither.
 */
package com.zentatec.fas;

import com.zentatec.endpoint.Endpoint;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

class AuthorizedAddonServiceEndpoint extends Endpoint implements AuthorizedAddonService {

    private static Logger logger = Logger.getLogger("com.zentatec.fas.AuthorizedAddonServiceEndpoint");

    public AuthorizedAddonServiceEndpoint (InputStream inStream, OutputStream outStream, boolean clientSide) {
        super(inStream, outStream, clientSide);
        setAuthRequired(!client);
    }

    public void run () {
        if (!client) super.run();
    }
}
