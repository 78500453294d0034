/*
 * Builds a TLS socket factory for a client that presents a certificate signed by a certificate
 * authority. getSocketFactory parses the PEM certificate and puts it, with the private key, into
 * an empty in-memory key store for the key manager. It pairs that key manager with
 * SarahTrustManager. The trust manager first asks the platform's default trust manager. When that
 * one rejects the server or is missing, it accepts a chain only if the chain is well formed and
 * contains a CA certificate whose key verifies the client certificate's signature. The static
 * block registers the Bouncy Castle provider, which parseCertificate names explicitly.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMParser;

import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the MQTT connection to Sarah with the client certificate Sarah signed.
 */
public class SslUtil {

    private static final String TAG = "SslUtil";

    static {
        // The provider is added only when no provider of that name is registered yet, so it is
        // never added twice.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * A socket factory that authenticates with the signed certificate (PEM) and its private key.
     * The server is trusted if the system trusts it, or if its chain holds the certificate
     * authority that signed our client certificate, i.e. Sarah's own CA.
     *
     * @param password protects the key inside the in-memory key store only
     */
    public static SSLSocketFactory getSocketFactory(Context context, String signedCsr, PrivateKey privateKey, String password) throws Exception {
        if (signedCsr == null || privateKey == null) {
            throw new IllegalArgumentException("No client certificate or key");
        }
        X509Certificate clientCertificate = parseCertificate(signedCsr);
        // A null password becomes an empty one. The same array both protects the entry and unlocks
        // it in the key manager, so the two always match.
        char[] keyPassword = password != null ? password.toCharArray() : new char[0];

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty key store; setKeyEntry refuses a key store that
        // was never loaded.
        keyStore.load(null, null);
        // The chain sent to the server holds only the client certificate itself.
        keyStore.setKeyEntry("client", privateKey, keyPassword, new Certificate[]{clientCertificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, keyPassword);

        X509TrustManager systemTrustManager = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store selects the platform's default trust anchors.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    systemTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (Exception e) {
            // no readable system trust store: only Sarah's CA is trusted
            SarahLog.w(TAG, "System trust store not available", e);
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the SSLContext use its default source of randomness.
        sslContext.init(kmf.getKeyManagers(), new TrustManager[]{new SarahTrustManager(systemTrustManager, clientCertificate)}, null);
        return sslContext.getSocketFactory();
    }

    private static X509Certificate parseCertificate(String pem) throws Exception {
        PEMParser pemParser = new PEMParser(new StringReader(pem));
        try {
            Object object = pemParser.readObject();
            if (!(object instanceof X509CertificateHolder)) {
                throw new CertificateException("Not a PEM certificate");
            }
            return new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getCertificate((X509CertificateHolder) object);
        } finally {
            pemParser.close();
        }
    }

    private static class SarahTrustManager implements X509TrustManager {

        private final X509TrustManager systemTrustManager;
        private final X509Certificate clientCertificate;

        SarahTrustManager(X509TrustManager systemTrustManager, X509Certificate clientCertificate) {
            this.systemTrustManager = systemTrustManager;
            this.clientCertificate = clientCertificate;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This trust manager only checks servers, so any request to judge a client chain is
            // refused.
            throw new CertificateException("Client certificates are not checked here");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("Empty server certificate chain");
            }
            // When the system trust manager accepts the chain, that settles it. Its rejection is
            // not final, because the chain may still pass the checks below against the client
            // certificate's issuer.
            if (systemTrustManager != null) {
                try {
                    systemTrustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    // not a publicly trusted server: check against Sarah's CA below
                }
            }
            // The chain must be valid and each certificate signed by the next one...
            List<String> usages = chain[0].getExtendedKeyUsage();
            // A leaf that lists no extended key usage passes. A leaf that lists some must include
            // one of the two accepted usage identifiers.
            if (usages != null && !usages.contains("1.3.6.1.5.5.7.3.1") && !usages.contains("2.5.29.37.0")) {
                throw new CertificateException("Server certificate not meant for servers");
            }
            for (int i = 0; i < chain.length; i++) {
                // Every certificate in the chain, the issuing CAs included, must be within its
                // validity period at this moment.
                chain[i].checkValidity();
                if (i + 1 < chain.length) {
                    // getBasicConstraints is -1 for a certificate that is not a CA. Each issuer
                    // above the leaf must therefore be marked as a certificate authority before
                    // its signature is checked.
                    if (chain[i + 1].getBasicConstraints() < 0) {
                        throw new CertificateException("Server certificate chain not issued by a certificate authority");
                    }
                    verify(chain[i], chain[i + 1]);
                }
            }
            // ...up to the authority that signed our own certificate.
            for (X509Certificate certificate : chain) {
                // The anchor is found by name, then confirmed by key: a CA in the chain whose
                // subject matches the client certificate's issuer and whose public key verifies
                // the client certificate. For a chain [server, CA], that CA must have signed the
                // server certificate (checked above) and must also have signed the client
                // certificate.
                if (certificate.getBasicConstraints() >= 0 && certificate.getSubjectX500Principal().equals(clientCertificate.getIssuerX500Principal())) {
                    try {
                        clientCertificate.verify(certificate.getPublicKey());
                        return;
                    } catch (Exception e) {
                        // same name, other key: keep looking
                    }
                }
            }
            throw new CertificateException("Server certificate not issued by Sarah's certificate authority");
        }

        private static void verify(X509Certificate certificate, X509Certificate issuer) throws CertificateException {
            try {
                // Whatever exception the signature check throws is reported as a
                // CertificateException, so checkServerTrusted only ever fails with that type.
                certificate.verify(issuer.getPublicKey());
            } catch (Exception e) {
                throw new CertificateException("Broken server certificate chain", e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Without a system trust manager, no accepted issuers are advertised.
            return systemTrustManager != null ? systemTrustManager.getAcceptedIssuers() : new X509Certificate[0];
        }
    }
}
