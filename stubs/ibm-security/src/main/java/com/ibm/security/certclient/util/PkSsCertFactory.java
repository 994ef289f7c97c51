// Stands in for the IBM JDK security class of this name (not to be had here): the replacement's own
// code, generating the key pair and the certificate through BouncyCastle.
package com.ibm.security.certclient.util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Generates self-signed certificates.
 */
public class PkSsCertFactory
{
	/**
	 * Generates a key pair of keySize bits (RSA, or DSA when useRSA is false) and a certificate
	 * whose subject and issuer are subjectDN, valid from now for validDays days. useSSKid adds the
	 * subject key identifier; keyUse and extKeyUse name the key usages ("digital_signature",
	 * "key_encipherment") and extended key usages ("ServerAuth_Id", "ClientAuth_Id"). The work is
	 * done by BouncyCastle, whatever provider is named (the IBM JDK's providers are not here).
	 * Subject alternative names are not supported: san must be null or empty.
	 */
	public static PkSsCertificate newSsCert(int keySize, String subjectDN, int validDays, boolean useRSA,
			boolean useSSKid, List san, List keyUse, List extKeyUse, String provider)
		throws GeneralSecurityException, IOException, OperatorCreationException
	{
		if (san != null && !san.isEmpty())
		{
			throw new IllegalArgumentException("subject alternative names are not supported");
		}
		String keyAlg = useRSA ? "RSA" : "DSA";
		KeyPairGenerator gen = KeyPairGenerator.getInstance(keyAlg, BC);
		gen.initialize(keySize, new SecureRandom());
		KeyPair pair = gen.generateKeyPair();

		X500Principal name = new X500Principal(subjectDN);
		long now = System.currentTimeMillis();
		Date notBefore = new Date(now);
		Date notAfter = new Date(now + validDays * 24L * 60 * 60 * 1000);
		BigInteger serial = new BigInteger(64, new SecureRandom());
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial, notBefore,
				notAfter, name, pair.getPublic());
		if (useSSKid)
		{
			builder.addExtension(Extension.subjectKeyIdentifier, false,
					new JcaX509ExtensionUtils().createSubjectKeyIdentifier(pair.getPublic()));
		}
		if (keyUse != null && !keyUse.isEmpty())
		{
			int bits = 0;
			for (Object use : keyUse)
			{
				if ("digital_signature".equals(use)) { bits |= KeyUsage.digitalSignature; }
				else if ("key_encipherment".equals(use)) { bits |= KeyUsage.keyEncipherment; }
				else { throw new IllegalArgumentException("unknown key usage " + use); }
			}
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(bits));
		}
		if (extKeyUse != null && !extKeyUse.isEmpty())
		{
			KeyPurposeId[] ids = new KeyPurposeId[extKeyUse.size()];
			for (int i = 0; i < ids.length; i++)
			{
				Object use = extKeyUse.get(i);
				if ("ServerAuth_Id".equals(use)) { ids[i] = KeyPurposeId.id_kp_serverAuth; }
				else if ("ClientAuth_Id".equals(use)) { ids[i] = KeyPurposeId.id_kp_clientAuth; }
				else { throw new IllegalArgumentException("unknown extended key usage " + use); }
			}
			builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(ids));
		}
		JcaContentSignerBuilder signer = new JcaContentSignerBuilder("SHA256with" + keyAlg).setProvider(BC);
		return new PkSsCertificate(new JcaX509CertificateConverter().setProvider(BC)
				.getCertificate(builder.build(signer.build(pair.getPrivate()))), pair.getPrivate());
	}

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
}
