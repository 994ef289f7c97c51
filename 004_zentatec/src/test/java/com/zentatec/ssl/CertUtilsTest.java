/*
 * Creates a self-signed RSA certificate with CertFactory and saves it into a key store. It checks
 * that CertUtils reads it back and exports it to PEM two ways, from the certificate object and
 * straight from the key store. Each export is then imported into one trust store under its own
 * alias.
 */
package com.zentatec.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L6: a self-signed certificate into a key store, exported from it, imported into a trust store.
 */
public class CertUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void selfSignedCertificateExportedFromKeyStoreIsImportedIntoTrustStore() throws Exception
	{
		CertFactory factory = new CertFactory();
		factory.setDistinguishedName("CN=host.example.test, O=Example, C=US");
		CertFactory.CertInfo info = factory.getSelfSignedCert();
		File keyStore = new File(tmp.getRoot(), "keys.jks");
		// The key store password is "secret" and the alias "server"; every later read must use
		// both.
		assertTrue(info.createKeyStoreFile(keyStore, "secret", "server"));

		X509Certificate cert = CertUtils.getCertificate(keyStore, "server", "secret");
		assertEquals(info.getCertificate(), cert);
		// Self-signed means the issuer equals the subject and the certificate verifies with its
		// own public key.
		assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=host.example.test"));
		cert.verify(info.getPublicKey());
		assertTrue(((RSAPublicKey)cert.getPublicKey()).getModulus().bitLength() >= 2048);

		File pem = new File(tmp.getRoot(), "server.pem");
		File exported = new File(tmp.getRoot(), "exported.pem");
		assertTrue(CertUtils.exportCertificate(cert, pem));
		assertTrue(CertUtils.exportCertToFile(exported, keyStore, "secret", "server"));
		File trustStore = new File(tmp.getRoot(), "trust.jks");
		assertTrue(CertUtils.importCertToTrustStore(pem, trustStore, "trustpw", "server"));
		// Both imports go into the same trust store file, so the second must add to it rather than
		// replace it.
		assertTrue(CertUtils.importCertToTrustStore(exported, trustStore, "trustpw", "exported"));
		assertEquals(cert, CertUtils.getCertificate(trustStore, "server", "trustpw"));
		assertEquals(cert, CertUtils.getCertificate(trustStore, "exported", "trustpw"));
	}
}
