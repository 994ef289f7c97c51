package com.zentatec.ssl;

import com.ibm.security.keystoreutil.KeyStoreUtil;
import com.zentatec.utils.Base64Utils;
import com.zentatec.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertUtils
{
	private static Logger logger = Logger.getLogger("com.zentatec.ssl.CertUtils");
	static String getLogString(String message) { return "CertUtils: " + message; }
	// This class currently provides utilities to extract Certificates
	// from keystores and export them into files that can then be downloaded to the client
	
	public static X509Certificate getCertificate(File store, String alias, String password)
	{
		X509Certificate returnCert = null;
		if (!(store != null && store.exists() && password != null))
		{
			logger.severe(getLogString("getCertificate: bad parameter"));
			return returnCert;
		}
		
		Certificate cert = null;
		try
		{
		    KeyStore keystore = KeyStore.getInstance("JKS");
		    // password parameter is a char[] that specifies the password for the keystore
		    try (FileInputStream fis = new FileInputStream(store))
		    {
		        keystore.load(fis, password.toCharArray());
		    }
		    // An alias with no entry yields null here, and that case is handled below.
		    cert = keystore.getCertificate(alias);
		} 
		catch (Exception e)
		{
			logger.log(Level.SEVERE, getLogString("The keyStore could not be read"), e);
		    return returnCert;
		}
		if (cert == null)
		{
			logger.severe(getLogString("The certificate with alias " + alias + " was not found."));
			return returnCert;
		}
		// Now, ensure that this is an X509 Certificate
		if (!(cert instanceof X509Certificate))
		{
			logger.severe(getLogString("The certificate with alias was not an X509Certificate."));
			return returnCert;
		}
		returnCert = (X509Certificate)cert;
		return returnCert;
	}
	
	/**
	 * Exports the the certificate to a file in preparation for
	 * download in a web server context.  The certificate is
	 * Base 64 encoded in the commonly used ASCII format.
	 * @param cert - The certificate to export.
	 * @param outfile - the file to write out the certificate.
	 * @return true if the operation was successful, false otherwise.
	 */
	public static boolean exportCertificate(X509Certificate cert, File outfile)
	{
		boolean returnVal = false;
		if (cert == null || outfile == null)
		{
			logger.severe(getLogString("exportCertificate: bad parameter"));
			return returnVal;
		}
		try
		{
			// The output is PEM: the encoded bytes in Base64 between BEGIN and END CERTIFICATE
			// lines. The header ends with a newline and the trailer has none.
			char base64encodedCertificate[] = 
					Base64Utils.encodeToChars(cert.getEncoded());
			String header = "-----BEGIN CERTIFICATE-----\n";
			String trailer = "\n-----END CERTIFICATE-----";
			String export = header + new String(base64encodedCertificate) + trailer;
			FileUtils.writeSingleLineToFile(outfile, export);
			returnVal = true;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, getLogString("The certificate could not be exported"), e);
		}
		return returnVal;
	}
	
	/**
	 * Adds the certificate in certFile to a JKS truststore under alias, then rewrites the whole
	 * file. The same password both opens and saves the store.
	 */
	public static boolean importCertToTrustStore(File certFile, File trustStore, String password, String alias)
	{
		boolean returnVal = false;
		if (certFile == null || trustStore == null || alias == null)
		{
			logger.severe(getLogString("exportCertificate: bad parameter"));
			return returnVal;
		}
		KeyStore tstore = null;
		try
		{
		    tstore = KeyStore.getInstance("JKS");
			// If the truststore file does not exist, an empty store is started with this password,
			// so the first import creates the file.
			if (trustStore.exists())
			{
			    try (FileInputStream fis = new FileInputStream(trustStore))
			    {
			        tstore.load(fis, password.toCharArray());
			    }
			}
			else
			{
				tstore.load(null, password.toCharArray());
			}
		} 
		catch (Exception e)
		{
			logger.log(Level.SEVERE, getLogString("The truststore could not be read."), e);
		    return returnVal;
		}
		try
		{
			try (FileInputStream certIn = new FileInputStream(certFile))
			{
				KeyStoreUtil.importCertificate(certIn, tstore, alias);
			}
			// The full store is written back and replaces the previous file contents.
			try (FileOutputStream out = new FileOutputStream(trustStore, false))
			{
				tstore.store(out, password.toCharArray());
			}
			returnVal = true;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, getLogString("The certificate could not be imported."), e);
		}	
		return returnVal;
	}
	
	/**
	 * Arguments are not checked first; a null file or password throws inside the try and returns
	 * false.
	 */
	public static boolean exportCertToFile(File certFile, File keyStore, String password, String alias)
	{
		boolean isSuccess = false;
		try
		{
		    KeyStore store = KeyStore.getInstance("JKS");
		    try (FileInputStream fis = new FileInputStream(keyStore))
		    {
		        store.load(fis, password.toCharArray());
		    }
		    try (FileOutputStream out = new FileOutputStream(certFile))
		    {
		        KeyStoreUtil.exportCertificate(out, store, alias, true);
		    }
		    isSuccess = true;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, getLogString("The certificate could not be exported."), e);
		}
		return isSuccess;
	}
}
