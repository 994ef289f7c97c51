/*
 * Base endpoint for core services that must be authenticated before use. The client calls
 * authenticate, which stores the server's answer in authenticated and failureReason. Subclass
 * operations then call checkAuth, which throws with that reason until authentication succeeds. The
 * endpoint also holds one lazily made UniConf client, shared by getKeySet and getKeyValue and
 * closed when run ends.
 */
package com.zentatec.fcs;

import com.zentatec.args.ArgDesc;
import com.zentatec.args.ProgramArgs;
import com.zentatec.endpoint.Endpoint;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.uniconf.UniConfKeyCacheAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.logging.Logger;

class AuthenticatedCoreServiceEndpoint extends Endpoint implements AuthenticatedCoreService {

    private static Logger logger = Logger.getLogger("com.zentatec.fcs.AuthenticatedCoreServiceEndpoint");

    private boolean authenticated;
    /**
     * Reported by checkAuth before authenticate has run; afterwards it holds the server's reason
     * or the I/O error text.
     */
    private String failureReason = "Unauthenticated, authenticate() has not been called!";
    private UniConfClient uniConfClient;

    public AuthenticatedCoreServiceEndpoint (InputStream inStream, OutputStream outStream, boolean clientSide) {
        super(inStream, outStream, clientSide);
    }

// Check Authenticated Status

    protected void checkAuth() throws CoreServiceAccessUnauthenticatedException {
        if (!authenticated)
            throw new CoreServiceAccessUnauthenticatedException(failureReason);
    }

    public void run() {
        // The client end skips the inherited loop but still closes the UniConf client.
        if (!client) super.run();
        disconnectUniConfClient();
    }

// UniConfClient Access

    protected UniConfClient getUniConfClient() throws CoreServiceException {
        // Makes up to three attempts. Each one creates a client if none is held and returns it if
        // Connected, or tries connect if NotConnected. Any other state, or a failed connect, logs,
        // drops the client and retries with a new one; a third miss throws
        // CoreServiceExecutionException.
        for (int i=0; i<3; i++) {
            if (uniConfClient == null) {
                uniConfClient = new UniConfClient("UserManagementServiceEmulator", null);
            }
            // Connection state 2 is connected, 0 is disconnected.
            if (uniConfClient.getConnectionState() == UniConfClient.Connected) {
                return uniConfClient;
            } else if (uniConfClient.getConnectionState() == UniConfClient.NotConnected) {
                if (uniConfClient.connect(null)) {
                    return uniConfClient;
                }
            }
            logger.info(getClass().getName()+": UniConfClient "+uniConfClient+": Retrying connection...");
            disconnectUniConfClient();
        }
        throw new CoreServiceExecutionException("Could not connect UniConfClient.");
    }

    protected void disconnectUniConfClient() {
        if (uniConfClient != null) {
            uniConfClient.disconnect();
            // Clearing the field makes the next getUniConfClient build a new client instead of
            // reusing a closed one.
            uniConfClient = null;
        }
    }

// List the Keys in a Directory

    protected HashSet getKeySet(String keyPrefix) throws CoreServiceException {
        HashSet set = new HashSet();
        UniConfClient uniConfClient = getUniConfClient();
        // The trailing * asks for every key under the prefix within the 60000L limit; an
        // incomplete result is reported as a timeout.
        UniConfKeyCacheAdapter kca = uniConfClient.synchronousFetch(new String[] {keyPrefix+"*"}, 60000L);
        if (kca.areAllKeysAvailable()) {
            String[] keys = kca.getKeysStartingWith(keyPrefix);
            for (int i=0; i<keys.length; i++) {
                // The prefix is cut from each key, so prefix "users/" and key "users/alice" give
                // "alice"; the set drops duplicates.
                set.add(keys[i].substring(keyPrefix.length()));
            }
        } else {
            throw new CoreServiceExecutionException("Timeout getting keys for: "+keyPrefix);
        }
        return set;
    }

// Get the Value of a Key

    protected String getKeyValue(String key) throws CoreServiceException, CoreServiceExecutionException {
        UniConfClient uniConfClient = getUniConfClient();
        try {
            String value = uniConfClient.synchronousFetch(key, 60000L);
            return value;
        } catch (IOException e) {
            // Any IOException from the fetch is reported as a timeout for this key.
            throw new CoreServiceExecutionException("Timeout getting value for key: "+key);
        }
    }

// authenticate()

    private static final ArgDesc[] authenticate_S_ArgDescs = new ArgDesc[] {
        new ArgDesc("authenticate", 18),
        new ArgDesc("-creds", 16404)
    };

    private static final ArgDesc[] authenticate_C_ArgDescs = new ArgDesc[] {
        new ArgDesc("authenticate", 18),
        new ArgDesc("-authenticated", 20),
        new ArgDesc("-failureReason", 16388)
    };

    public void authenticate(CoreServiceAccessCredentials creds) throws CoreServiceAccessUnauthenticatedException {
        String[] args = new String[3];
        int arg = 0;
        args[arg++] = authenticate_S_ArgDescs[0].getTag();
        args[arg++] = authenticate_S_ArgDescs[1].getTag();
        // A null creds throws NullPointerException here, before anything is sent.
        args[arg++] = creds.stringify();
        ProgramArgs pArgs = new ProgramArgs(args, authenticate_S_ArgDescs);
        try {
            logger.info(getClass().getName()+": Attemping to authenticate...");
            send(pArgs);
            pArgs = new ProgramArgs();
            receive(pArgs, null);
            // Only the exact value "t" counts as authenticated; a missing flag defaults to "f" and
            // fails.
            authenticated = pArgs.getArg(authenticate_C_ArgDescs[1].getTag(),"f").equals("t");
            failureReason = pArgs.getArg(authenticate_C_ArgDescs[2].getTag(),"Unauthenticated without a reason");
        } catch (IOException e) {
            // A communication failure counts as a refusal, and its text becomes the reason
            // checkAuth reports.
            authenticated = false;
            failureReason = "Unauthenticated due to "+e;
        }
        if (authenticated) {
            logger.info(getClass().getName()+": Authenticated OK");
        } else {
            logger.info(getClass().getName()+": Authentication failed: "+failureReason);
        }
        // Throws on refusal, so the method returns normally only when authenticated.
        checkAuth();
    }

    public boolean authenticate_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException {
        logger.info(getClass().getName()+": authenticate_handleCommand");
        // The server end sends a fixed reply of "t" and "OK" without reading pArgs; the client end
        // sends nothing.
        if (client) return true;
        String[] args = new String[5];
        int arg = 0;
        args[arg++] = authenticate_C_ArgDescs[0].getTag();
        args[arg++] = authenticate_C_ArgDescs[1].getTag();
        args[arg++] = "t";
        args[arg++] = authenticate_C_ArgDescs[2].getTag();
        args[arg++] = "OK";
        pArgs = new ProgramArgs(args, authenticate_C_ArgDescs);
        send(pArgs);
        return true;
    }

}
