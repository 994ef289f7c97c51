/*
 * Stand-in for the appliance's UniBus key material (part of the UniBus daemon replacement).
 * On first start it makes a certificate authority that the daemon also serves TLS with, a trust
 * store holding it (<workspace>/unibus-trust.jks, the platform trust store an add-on's
 * UniBusTrustMgr reads through -Djavax.net.ssl.trustStore), and for each add-on name its client
 * certificate <workspace>/<addon>.pem and PKCS8 private key <workspace>/<addon>.der, as
 * UniBusKeyMgr reads them. Later starts reuse what is there.
 */
package standin.unibus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

final class KeyMaterial {

    static final String TRUST_STORE = "unibus-trust.jks";
    private static final String CA_STORE = "unibus-ca.p12";
    private static final char[] PASSWORD = "unibus".toCharArray();

    private final File dir;
    private final KeyStore caStore = KeyStore.getInstance("PKCS12");
    private final KeyStore trustStore = KeyStore.getInstance("JKS");

    KeyMaterial(File dir) throws Exception {
        this.dir = dir;
        dir.mkdirs();
        File ca = new File(dir, CA_STORE);
        File trust = new File(dir, TRUST_STORE);
        if (ca.exists() && trust.exists()) {
            try (FileInputStream in = new FileInputStream(ca)) {
                caStore.load(in, PASSWORD);
            }
            try (FileInputStream in = new FileInputStream(trust)) {
                trustStore.load(in, null);
            }
            return;
        }
        KeyPair pair = newKeyPair();
        X509Certificate cert = sign(new X500Name("CN=UniBus"), pair, pair.getPrivate(), true);
        caStore.load(null, null);
        caStore.setKeyEntry("unibus", pair.getPrivate(), PASSWORD, new Certificate[] { cert });
        try (OutputStream out = new FileOutputStream(ca)) {
            caStore.store(out, PASSWORD);
        }
        trustStore.load(null, null);
        trustStore.setCertificateEntry("unibus", cert);
        try (OutputStream out = new FileOutputStream(trust)) {
            trustStore.store(out, PASSWORD);
        }
    }

    /** Makes <addon>.pem and <addon>.der unless both are there. */
    void addonKeys(String addon) throws Exception {
        File pem = new File(dir, addon + ".pem");
        File der = new File(dir, addon + ".der");
        if (pem.exists() && der.exists()) {
            return;
        }
        KeyPair pair = newKeyPair();
        PrivateKey caKey = (PrivateKey) caStore.getKey("unibus", PASSWORD);
        X509Certificate cert = sign(new X500Name("CN=addon." + addon), pair, caKey, false);
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded());
        Files.write(pem.toPath(), ("-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n")
                .getBytes(StandardCharsets.US_ASCII));
        Files.write(der.toPath(), pair.getPrivate().getEncoded());
    }

    /** TLS with the authority's key; clients must show a certificate it signed. */
    SSLServerSocketFactory serverSocketFactory() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(caStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        return ctx.getServerSocketFactory();
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    private X509Certificate sign(X500Name subject, KeyPair pair, PrivateKey signer, boolean authority) throws Exception {
        X500Name issuer = authority ? subject
                : X500Name.getInstance(((X509Certificate) caStore.getCertificate("unibus")).getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), subject, pair.getPublic());
        if (authority) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

}
