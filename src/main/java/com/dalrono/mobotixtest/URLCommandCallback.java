/*
 * Receives a URLCommand's response body, or an empty string after a connection failure.
 */
package com.dalrono.mobotixtest;

public interface URLCommandCallback {
    void receivedResult(String result);
}
