/*
 * Keeps one process-wide SSL context built with the IBMJSSE2 provider from a JKS keystore and a
 * JKS truststore, and hands out unconnected client sockets and unbound server sockets from it.
 * initializeInstance must complete without error before getInstance, which throws
 * SSLContextException until the initialized flag is set. The socket factories are taken from the
 * context once, during initialization, and shared by every later call.
 */
package com.zentatec.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLContextSingleton {

	private static Logger logger = Logger.getLogger("com.zentatec.ssl.SSLContextSingleton");
	static String getLogString(String message) { return "SSLContextSingleton: " + message; }

	private SSLContextSingleton()
	{
	}

	public static void initializeInstance(File keystore, String keyPassword, File truststore, String trustPassword) throws SSLContextException
	{
		singletonObj.initialize(keystore, keyPassword, truststore, trustPassword);
	}

	// Don't like blowouts but since
	// instance depends on initialize
	// finishing, go ahead and blow up.
	public static SSLContextSingleton getInstance() throws SSLContextException
	{
		if (!singletonObj.m_isInitialized)
		{
			throw new SSLContextException("Object not initialized");
		}
		return singletonObj;
	}

	protected void initialize(File keystore, String keyPassword, File truststore, String trustPassword) throws SSLContextException
	{
		// The paths are read before the try block, so a null keystore or truststore fails here
		// with a NullPointerException instead of an SSLContextException.
		logger.info(getLogString("initializing with: keystore: " + keystore.getPath() + " trustStore: " + truststore.getPath()));
		try
		{
		    // Key manager factory for the X.509 key material
		    KeyManagerFactory kmf = KeyManagerFactory.getInstance("IbmX509","IBMJSSE2");
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "IBMJSSE2");
		    //  Loading the KeyStore object (which is done with a Java FileInputStream
		    //  of the keystore file) is as follows:
		    KeyStore ks = KeyStore.getInstance("JKS");
		    try (FileInputStream ksIn = new FileInputStream(keystore))
		    {
		        ks.load(ksIn, keyPassword.toCharArray());
		    }
		    // The store password is also used to recover the private key, so key entries must
		    // share it, as CertFactory writes them.
		    kmf.init(ks, keyPassword.toCharArray());

		    KeyStore ts = KeyStore.getInstance("JKS");
		    try (FileInputStream tsIn = new FileInputStream(truststore))
		    {
		        ts.load(tsIn, trustPassword.toCharArray());
		    }
		    tmf.init(ts); 
		    
		    m_sslContext = SSLContext.getInstance("SSL_TLS", "IBMJSSE2");
		    // A null SecureRandom lets the provider choose its default source of randomness.
		    m_sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		    m_servSocketFactory = m_sslContext.getServerSocketFactory();
		    m_socketFactory = m_sslContext.getSocketFactory();
		}		
		catch (Exception e)
		{
			logger.log(Level.SEVERE, getLogString("Could not initialize SSLContextSingeton"), e);
			throw new SSLContextException("init failed", e);
		}
		// Reached only when every step above succeeded, so a failed first initialization leaves
		// getInstance throwing.
		m_isInitialized = true;
	}

	public Socket getSSLSocket() throws IOException
	{
		// The socket is not connected; the caller must connect it before use.
		return m_socketFactory.createSocket();
	}

	public ServerSocket getSSLServerSocket() throws IOException
	{
		return m_servSocketFactory.createServerSocket();
	}

	private boolean m_isInitialized = false;

	private SSLContext m_sslContext;
	private SSLServerSocketFactory m_servSocketFactory;
	private SSLSocketFactory m_socketFactory;

	private static SSLContextSingleton singletonObj = new SSLContextSingleton();
}
