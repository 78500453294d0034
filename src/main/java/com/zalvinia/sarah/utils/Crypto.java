/*
 * Supplies static RSA helpers built on the SpongyCastle provider, which is registered once when
 * the class loads. The code creates a 2048-bit key pair with a PEM-encoded certificate signing
 * request for a fresh client id, decrypts RSA data with a private key, and reads a private key
 * back from PEM text. The private key returned in the CSR object pairs with `decrypt` for data
 * encrypted to the matching public key.
 */
package com.zalvinia.sarah.utils;

import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class Crypto {

    private static final String TAG = "Crypto";

    static {
        // Position 1 makes this provider the first one consulted by lookups that name no provider,
        // such as the content signer and the PEM key converter below.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Decrypt a String with a strong asymmetric encryption cipher.
     * Used for PKI encyption.
     *
     * @param privateKey The {@link Key} the String was encrypted with
     * @param encryptedBase64String encrypted text as a Base64-encoded String.
     */
    public static byte[] decryptFromBase64(Key privateKey, String encryptedBase64String) {
        // `Base64.DEFAULT` accepts standard Base64 text, including line breaks.
        byte[] encrypted = Base64.decode(encryptedBase64String, Base64.DEFAULT);
        byte[] afterDecrypting = decrypt(privateKey, encrypted);
        return  afterDecrypting;
    }

    /**
     * Decrypts an array of bytes with a strong asymmetric encryption cipher.
     * Used for PKI encryption.
     *
     * @param privateKey The {@link Key} the String was encrypted with
     * @param encryptedArray encrypted text as an array of bytes.
     */
    public static byte[] decrypt(Key privateKey, byte[] encryptedArray) {
        try {
            // Naming the provider explicitly means this lookup does not depend on the provider
            // order.
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // PKCS#1 v1.5 padding requires a single block exactly as long as the key's modulus, so
            // a 2048-bit key takes 256 encrypted bytes.
            return cipher.doFinal(encryptedArray);
        } catch (Exception e) {
            // Every checked exception from the cipher, such as a bad key or bad padding, is
            // wrapped unchecked, so callers do not declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Generate Certificate Signing Request.
     *
     * @return {@link CSRObject} a private key, the certificate signing request, the
     * public key and the client id.
     */
    public static CSRObject generateCSR() {

        CSRObject object = new CSRObject();
        // A random UUID is 36 characters long, so the id is 37 characters, lower-case, and starts
        // with "c".
        String id = "c" + UUID.randomUUID().toString().toLowerCase();

        try {
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
            kpGen.initialize(2048);
            KeyPair kp = kpGen.generateKeyPair();
            PrivateKey privateKey = kp.getPrivate();
            PublicKey  publicKey = kp.getPublic();

            ContentSigner signGen = new JcaContentSignerBuilder("SHA1withRSA").build(privateKey);

            // The CSR subject carries fixed location and organisation fields, and the generated id
            // goes in the common name.
            X500Principal name = new X500Principal("" +
                    "C=CH" +
                    ", ST=Bern" +
                    ", L=Bern" +
                    ", O=Acme Home Ltd" +
                    ", OU=acmehome" +
                    ", CN=" + id);

            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
                    name, publicKey);
            PKCS10CertificationRequest csr = p10Builder.build(signGen);

            StringWriter csrText = new StringWriter();
            JcaPEMWriter pemWriter = new JcaPEMWriter(csrText);
            pemWriter.writeObject(csr);
            // Closing the writer flushes it, so `csrText` holds the complete PEM block before it
            // is read below.
            pemWriter.close();

            object.setClientId(id);
            object.setPrivateKey(privateKey);
            object.setPublicKey(publicKey);
            object.setCSR(csrText.toString());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (OperatorCreationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        return object;
    }

    public static PrivateKey parsePrivateKey(String keyAsString) {
        PEMParser pemParser = new PEMParser(new StringReader(keyAsString));
        try {
            // The cast accepts only PEM that parses to a key pair, and the ClassCastException from
            // other PEM objects is not caught.
            PEMKeyPair obj =  (PEMKeyPair) pemParser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            PrivateKey key = converter.getPrivateKey(obj.getPrivateKeyInfo());
            return key;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This point is reached only after an IOException while reading the PEM.
        return null;
    }
}
