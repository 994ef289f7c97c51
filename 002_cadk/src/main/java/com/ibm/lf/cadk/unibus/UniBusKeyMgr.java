package com.ibm.lf.cadk.unibus;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.X509KeyManager;

/**
 * The Key Manager for a secure connection.
 * 
 */
final class UniBusKeyMgr implements X509KeyManager {
    
	/** Public certificate of this UniBus Client. */
	private X509Certificate kp = null;
	
	/** Private Key of this UniBus Client. */
	private PrivateKey pkey = null;

	
	/**
	 * Constructor that saves the certificate and key provided for
	 * use in the SSLContext handshake.
	 * 
	 * @param certFile An X509 certificate that represents the 
	 * public certificate to be sent to the authentication host.
	 * @param keyFile A private key in the PKCS8 DER format used to 
	 * hold the private key.
	 * @exception IOException thrown when the certificate or key cannot be read.
	 */
	public UniBusKeyMgr(String certFile, String keyFile) throws IOException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			FileInputStream cis = new FileInputStream(certFile);
			try {
				this.kp = (X509Certificate) cf.generateCertificate(cis);
			}
			finally {
				cis.close();
			}
			
			KeyFactory kf = KeyFactory.getInstance("RSA");
	        DataInputStream dis = new DataInputStream(new FileInputStream(keyFile));
	        byte[] b = new byte[dis.available()];
	        dis.read(b);
	        dis.close();
	        this.pkey = (RSAPrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(b));
		}
		catch (Exception ex) {
			throw new IOException("Cannot read the certificate " + certFile + " or key " + keyFile + ": " + ex, ex);
		}
	}
	
	
	/**
	 * Gets the client validation aliases.
	 */
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return "alias";
	}
	
	
	/**
	 * Gets the Server validation aliases.
	 */
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return "alias";
	}
	
	
	/**
	 * Gets the client validation alias byte array 
	 */
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { "alias" };
	}

	
	/**
	 * Gets the server validation alias byte array 
	 */
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return new String[] { "alias" };
	}

	
	/**
	 * Gets the private key.
	 */
	public PrivateKey getPrivateKey(String alias) {
		if (this.pkey == null) {
			return null;
		}
		
		return this.pkey;
	}

	
	/**
	 * Gets the certificate chain.
	 */
	public X509Certificate[] getCertificateChain(String alias) {
		if (this.kp == null) {
			return new X509Certificate[0];
		}
		
		return new X509Certificate[] { this.kp };
	}
};
