/*
 * Encrypts and decrypts byte payloads with AES in CBC mode and PKCS5 padding under a raw key the
 * caller supplies. encrypt draws a fresh random IV on every call and puts it in front of the
 * cipher text. decrypt expects exactly that layout: it reads the IV back from the first 16 bytes
 * and deciphers the rest. The two methods share only the transformation name, the IV length and
 * one SecureRandom.
 */
package com.zalvinia.sarah.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the MQTT payloads with the content encryption key agreed with Sarah
 * (16, 24 or 32 raw bytes). AES/CBC/PKCS5Padding; each message starts with its own random
 * 16-byte IV, followed by the cipher text.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * One generator, shared by every call, supplies each message's IV.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Throws if the key is missing or not a valid AES key.
     */
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        if (key == null) {
            throw new IllegalArgumentException("No content encryption key");
        }
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // The output is the IV followed by the cipher text. Padding always adds 1 to 16 bytes, so
        // 20 bytes of data give 32 bytes of cipher text and a 48-byte message.
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    /**
     * Throws if the key is missing or wrong, or the data is not a message of encrypt.
     */
    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        if (key == null) {
            throw new IllegalArgumentException("No content encryption key");
        }
        // A valid message holds the IV plus at least one whole 16-byte block. Anything under 32
        // bytes, or whose cipher text length is not a multiple of 16, is rejected before the
        // cipher sees it.
        if (data == null || data.length < 2 * IV_LENGTH || (data.length - IV_LENGTH) % 16 != 0) {
            throw new IllegalArgumentException("Not an encrypted payload");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
