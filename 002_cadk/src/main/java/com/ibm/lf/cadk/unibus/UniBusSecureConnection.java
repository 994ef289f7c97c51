package com.ibm.lf.cadk.unibus;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This is the SSL enabled connection over the UniBus.  It allows for secure
 * data to be passed across an untrusted network.
 * 
 */
public final class UniBusSecureConnection extends UniBusConnection {
    
    /** TrustManagers used by the secure socket stream. */
    private TrustManager[] trustManagers = new TrustManager[1];
    
    /** KeyManagers used by the secure socket stream. */
    private KeyManager[] keyManagers;
    
    
    /**
     * This is a UniBus connection that is secured and encrypted using the TLS
     * protocol.  This will create the proper SSL Context, keys, and use the Trust
     * manager to ensure the authenticity of the other end of stream.
     * 
     * @param host A host or IP address to connect to.
     * @param port A port to connect to.
     * @param certificate Path of the client's X509 certificate.
     * @param privateKey Path of the client's PKCS8 private key.
     * 
     * @exception UniBusException thrown for problems with the logical or application
     * protocol or logic.
     * @exception IOException thrown to signify an I/O problem.
     */
    public UniBusSecureConnection(String host, int port, String certificate, String privateKey) throws UniBusException, IOException {
        super(host, port);
        this.trustManagers[0] = new UniBusTrustMgr();    
        this.keyManagers = new KeyManager[1];
        this.keyManagers[0] = new UniBusKeyMgr(certificate, privateKey);
        reconnect();
    }
    
    
    /**
     * Gets a new socket that is secure to the UniBus.
     */
    protected Socket getNewSocket() throws IOException {
        SSLSocketFactory socketFactory;
        
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(this.keyManagers, this.trustManagers, new SecureRandom());
            socketFactory = ctx.getSocketFactory();
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new IOException("No SSL algorithm exists.");
        } catch (KeyManagementException kme) {
            throw new IOException("KeyManagementException found.");
        }  
        return socketFactory.createSocket(this.host, this.port);
    }
}
