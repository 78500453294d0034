/*
 * Wraps the byte array of a binary payload; the constructor stores the reference, so the caller
 * and getData see the same array.
 */
package com.zalvinia.sarah.data;

/**
 * Raw bytes received as a binary MQTT payload (not JSON), e.g. an image or a video.
 */
public class BinaryData extends Data {

    /**
     * Transient: the bytes never travel inside a JSON message.
     */
    private transient byte[] data;

    public BinaryData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
