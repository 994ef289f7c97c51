/*
 * Generates a self-signed RSA certificate through the IBM PkSsCertFactory for a distinguished name
 * that must first be given to setDistinguishedName, and wraps the result in a CertInfo. CertInfo
 * hands out the private key, public key and X.509 certificate, and can write them as one JKS
 * keystore file locked by a single password. Failures in either step are logged and reported as a
 * null CertInfo or a false return rather than thrown.
 */
package com.zentatec.ssl;

import com.ibm.security.certclient.util.PkSsCertFactory;
import com.ibm.security.certclient.util.PkSsCertificate;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertFactory
{
	private static Logger logger = Logger.getLogger("com.zentatec.ssl.CertFactory");;
	static String getLogString(String message) { return "CertFactory: " + message; }

	public static class CertInfo
	{
		/**
		 * The wrapped certificate may be null; every accessor then returns null and
		 * createKeyStoreFile returns false.
		 */
		CertInfo(PkSsCertificate sscert) { m_sscert = sscert; }

		public PrivateKey getPrivateKey()
		{
			PrivateKey key = null;
			if (m_sscert != null) { key = m_sscert.getKey(); }
			return key;
		}

		public PublicKey getPublicKey()
		{
			PublicKey key = null;
			if (m_sscert != null) { key = m_sscert.getPublicKey(); }
			return key;
		}

		public X509Certificate getCertificate()
		{
			X509Certificate cert = null;
			if (m_sscert != null) { cert = m_sscert.getCertificate(); }
			return cert;
		}

		/** 
		 * Creates a keyStore
		 * @param file - the file where the keyStore will be written
		 * @param password - the password that will lock the keyStore
		 * @param alias - the alias the certificate will be stored under
		 * @return true if the keyStore was written, false otherwise
		 */
		public boolean createKeyStoreFile(File file, String password, String alias)
		{
			boolean isSuccess = false;
			// A null argument or an empty wrapper returns false without a log entry; only an empty
			// password is logged.
			if (file != null && 
				password != null && 
				m_sscert != null && 
		        alias != null)
			{
				if (password.length() == 0)
				{
					logger.severe(getLogString("keystore password had zero length"));
					return false;
				}
				try
				{
					KeyStore store = KeyStore.getInstance("JKS");
					// First load a uninitialized keyStore so we can have control over the validation password
					store.load(null, password.toCharArray());
					// The key entry is protected by the same password as the store, so one
					// password later opens both the store and the private key.
					m_sscert.setToKeyStore(alias, password, store);
					// Passing false truncates an existing file rather than appending to it.
					FileOutputStream out = new FileOutputStream(file, false);
					try
					{
						store.store(out, password.toCharArray());
					}
					finally
					{
						out.close();
					}
					isSuccess = true;
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, getLogString("Could not create keystore"), e);
				}
			}
			return isSuccess;
		}
		private PkSsCertificate m_sscert;
	}
	
	public void setDistinguishedName(String DN)
	{
		m_dn = DN;
	}

	public CertInfo getSelfSignedCert()
	{
		logger.info(getLogString("Preparing to create new self signed Certificate"));
		// Without a DN nothing is generated and null is returned, so setDistinguishedName must run
		// first.
		if (m_dn == null)
		{
			logger.severe(getLogString("The certificate DN must be specified."));
			return null;
		}

        // Set up the parameters.
        int keysize = 2048;   // key size in bits
        // 365*30 gives 10950 days, about thirty years of validity.
        int validDays = 365*30;  // in days
        boolean useRSA = true;
        boolean useSSKid = true;
        String subjectDN = m_dn;
        String[] acceptableUse = {"digital_signature",
                "key_encipherment"};
        String[] acceptableExtUse = {"ServerAuth_Id",
                "ClientAuth_Id"};
        List key_use = Arrays.asList(acceptableUse);
        List ext_key_use = Arrays.asList(acceptableExtUse);
        List san = null; // no subject alternative name...
        String provider = "IBMJCE";

        PkSsCertificate sscert = null;
        try
        {
            // Any exception from the generator is logged and becomes a null return, so no partly
            // built CertInfo is ever handed out.
            sscert = PkSsCertFactory.newSsCert(keysize, subjectDN, validDays, 
                    useRSA, useSSKid, san, key_use, ext_key_use, provider);
        }
        catch (Exception e)
        {
        	logger.log(Level.SEVERE, getLogString("Failed to generate certificate"), e);
        	return null;
        }
        logger.info(getLogString("Certificate generated successfully."));
        CertInfo info = new CertInfo(sscert);
        return info;
	}

	/**
	 * Package-private and null until setDistinguishedName is called; it is read afresh on each
	 * call to getSelfSignedCert.
	 */
	String m_dn;
}
