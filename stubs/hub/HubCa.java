package hub;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Part of the hub stand-in (see Hub): its certificate authority. It signs the app's CSR at enrolment and the
 * server certificate of the TLS port (for 127.0.0.1 and the given host names), which asks for a client
 * certificate from this CA.
 */
final class HubCa {

    private static final X500Name NAME = new X500Name("CN=Hub stand-in CA");
    private static KeyPair caKeys;
    private static X509Certificate caCert;
    private static SslContext server;
    private static long serial = 1;

    private HubCa() {
    }

    static synchronized String signCsr(String csrPem) throws Exception {
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(csrPem)).readObject();
        return pem(issue(csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey(), null));
    }

    static synchronized SslContext serverContext(String ip, String[] names) throws Exception {
        if (server == null) {
            KeyPair keys = rsa();
            GeneralName[] altNames = new GeneralName[names.length + 1];
            altNames[0] = new GeneralName(GeneralName.iPAddress, ip);
            for (int i = 0; i < names.length; i++) {
                altNames[i + 1] = new GeneralName(GeneralName.dNSName, names[i]);
            }
            X509Certificate cert = issue(new X500Name("CN=" + ip), keys.getPublic(), new GeneralNames(altNames));
            // The app puts SpongyCastle first, whose PKCS12 cannot read the JDK's trust store, which
            // netty's JDK defaults read once: keep it aside while they are made.
            Provider[] providers = Security.getProviders();
            int position = java.util.Arrays.asList(providers).indexOf(Security.getProvider("SC"));
            if (position >= 0) {
                Security.removeProvider("SC");
            }
            try {
                server = SslContextBuilder.forServer(keys.getPrivate(), cert, caCert).keyStoreType("JKS")
                        .trustManager(caCert).clientAuth(ClientAuth.REQUIRE).sslProvider(SslProvider.JDK).build();
            } finally {
                if (position >= 0) {
                    Security.insertProviderAt(providers[position], position + 1);
                }
            }
        }
        return server;
    }

    private static X509Certificate issue(X500Name subject, PublicKey key, GeneralNames altNames) throws Exception {
        if (caCert == null) {
            caKeys = rsa();
            caCert = build(NAME, caKeys.getPublic(), null);
        }
        return build(subject, key, altNames);
    }

    private static X509Certificate build(X500Name subject, PublicKey key, GeneralNames altNames) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(NAME, BigInteger.valueOf(serial++),
                new Date(now - 3600000L), new Date(now + 30L * 86400000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(altNames == null && subject.equals(NAME)));
        if (altNames != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, altNames);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String pem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }
}
