// Stands in for the IBM JDK security class of this name (not to be had here); the replacement's own
// code, holding what PkSsCertFactory generated through BouncyCastle.
package com.ibm.security.certclient.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A self-signed certificate with its key pair.
 */
public class PkSsCertificate
{
	PkSsCertificate(X509Certificate cert, PrivateKey key)
	{
		m_cert = cert;
		m_key = key;
	}

	public PrivateKey getKey()
	{
		return m_key;
	}

	public PublicKey getPublicKey()
	{
		return m_cert.getPublicKey();
	}

	public X509Certificate getCertificate()
	{
		return m_cert;
	}

	/**
	 * Puts the private key with its one-certificate chain into store under alias, the key locked
	 * by password.
	 */
	public void setToKeyStore(String alias, String password, KeyStore store) throws KeyStoreException
	{
		store.setKeyEntry(alias, m_key, password.toCharArray(), new Certificate[] { m_cert });
	}

	private X509Certificate m_cert;
	private PrivateKey m_key;
}
