/*
 * Carries the generated client id, key pair and certificate signing request text. Either key can
 * be turned into PEM text on demand through one shared helper that writes it with the spongycastle
 * PEM writer.
 */
package com.zalvinia.sarah.utils;

import org.spongycastle.openssl.jcajce.JcaPEMWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * What Crypto.generateCSR makes for a new client: its id, its RSA key pair and the PEM
 * certificate signing request for Sarah.
 */
public class CSRObject {

    private String clientId;
    private PrivateKey privateKey;
    /**
     * Only ever set in this class; its value is read back only as text, through
     * getPublicKeyAsString.
     */
    private PublicKey publicKey;
    private String csr;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public String getCSR() {
        return csr;
    }

    public void setCSR(String csr) {
        this.csr = csr;
    }

    /**
     * PEM "RSA PRIVATE KEY" text, which Crypto.parsePrivateKey reads back.
     */
    public String getPrivateKeyAsString() {
        return toPem(privateKey);
    }

    /**
     * PEM "PUBLIC KEY" text.
     */
    public String getPublicKeyAsString() {
        return toPem(publicKey);
    }

    /**
     * Returns null for a missing key or when writing fails. The PEM writer must be closed, which
     * flushes it, before the StringWriter holds the complete PEM block.
     */
    private static String toPem(Object object) {
        if (object == null) {
            return null;
        }
        StringWriter stringWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
        try {
            pemWriter.writeObject(object);
            pemWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return stringWriter.toString();
    }
}
