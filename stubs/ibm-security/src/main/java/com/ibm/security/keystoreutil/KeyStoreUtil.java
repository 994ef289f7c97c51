// Stands in for the IBM JDK security class of this name (not to be had here): the replacement's own
// code, reading and writing certificates through BouncyCastle.
package com.ibm.security.keystoreutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Moves certificates between streams and key stores.
 */
public class KeyStoreUtil
{
	/**
	 * Reads one X.509 certificate (PEM or DER) from in and puts it into store as a trusted
	 * certificate under alias. The stream is left open.
	 */
	public static void importCertificate(InputStream in, KeyStore store, String alias) throws GeneralSecurityException
	{
		Certificate cert = CertificateFactory.getInstance("X.509", BC).generateCertificate(in);
		store.setCertificateEntry(alias, cert);
	}

	/**
	 * Writes the certificate stored under alias to out: PEM (Base64) when base64 is true, else the
	 * DER bytes. The stream is flushed and left open.
	 */
	public static void exportCertificate(OutputStream out, KeyStore store, String alias, boolean base64)
		throws GeneralSecurityException, IOException
	{
		Certificate cert = store.getCertificate(alias);
		if (cert == null)
		{
			throw new KeyStoreException("no certificate under alias " + alias);
		}
		if (base64)
		{
			JcaPEMWriter pem = new JcaPEMWriter(new OutputStreamWriter(out, "US-ASCII"));
			pem.writeObject(cert);
			pem.flush();
		}
		else
		{
			out.write(cert.getEncoded());
			out.flush();
		}
	}

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
}
