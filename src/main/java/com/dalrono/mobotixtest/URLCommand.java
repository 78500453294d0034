/*
 * Sends one HTTP or HTTPS GET to a camera on a background thread and hands the response body to a
 * URLCommandCallback. Initialise stores the camera settings and the path; start then launches a
 * new worker thread, so the callback runs on that thread, not on the caller's. The URL is built
 * from the camera's connection type, server and port, followed by the path. errorMsg holds the
 * response message, an empty string or a fixed connect-failure text, for the caller to read
 * afterwards.
 */
package com.dalrono.mobotixtest;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class URLCommand {

    private String Uri = null;
    public String errorMsg = "";
    private URLCommandCallback urlresultcallback = null;
    HashMap<String, Object> camera = null;
    private runURLCommandThread runURLCommand = null;

    public void Initialise(HashMap<String, Object> acamera, String aUri) {
        Uri = aUri;
        camera = acamera;
    }

    public void start(URLCommandCallback resultcallback) {

        urlresultcallback = resultcallback;
        runURLCommand = new runURLCommandThread();
        runURLCommand.start();
    }

    /**
     * Only drops the reference to the worker; a request already running still completes and calls
     * back.
     */
    public void stop() {
        runURLCommand = null;
    }

    private class runURLCommandThread extends Thread {

        boolean connOk = false;
        HttpURLConnection conn = null;

        @Override
        public void run() {
            openConnection();

        }

        public void openConnection() {
            try {
                URL updateURL = new URL(Constants.getConnType(camera) + "://" + Constants.getServer(camera) + ":" + Constants.getPort(camera) + Uri);
                Log.d("qcampro", updateURL.toString());


                // Open new URL connection
                if (Constants.getConnType(camera).equalsIgnoreCase("https")) {
                    HttpsURLConnection connhttps = (HttpsURLConnection) updateURL.openConnection();
                    connhttps.setSSLSocketFactory(MxPEGDecoder.trustAllHosts());
                    connhttps.setHostnameVerifier(DO_NOT_VERIFY);
                    conn = connhttps;

                } else
                    conn = (HttpURLConnection) updateURL.openConnection();


                // Basic auth is added only when a user name is set; NO_WRAP keeps the Base64 value
                // on one line so the header holds no line break.
                if (Constants.getUserName(camera) != null) {
                    String Auth = Base64.encodeToString((Constants.getUserName(camera) + ":" + Constants.getPassword(camera)).getBytes("UTF-8"), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", "Basic " + Auth);
                }
                // Connecting and each read give up after 15 seconds, which ends in the IOException
                // branch.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);

                // Don't use keep-alive
                conn.setRequestProperty("http.keepAlive", "false");
                conn.setRequestProperty("Connection", "close");

                // Connect to camera
                conn.connect();

                // Error statuses make getInputStream throw, so they arrive in the catch below; a
                // status other than 200 that does not throw sets errorMsg from the response
                // message and calls no callback.
                InputStreamReader is = new InputStreamReader(conn.getInputStream());
                BufferedReader buff = new BufferedReader(is);
                connOk = (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
                if (!connOk) {
                    errorMsg = conn.getResponseMessage();
                } else {
                    errorMsg = "";

                    Boolean Done = false;
                    String Result = "";
                    String Line;

                    // Every line, the last included, gets "\r\n" appended, so a body "a\nb" is
                    // delivered as "a\r\nb\r\n"; an empty body gives "".
                    while (!Done) {
                        try {
                            Line = buff.readLine();
                        } catch (EOFException e) {
                            Line = null;
                        }
                        if (Line == null)
                            Done = true;
                        else
                            Result = Result + Line + "\r\n";
                    }
                    is.close();

                    if (urlresultcallback != null) urlresultcallback.receivedResult(Result);
                }
            } catch (IOException e) {
                e.printStackTrace();
                errorMsg = "Unable to connect to camera - Check Settings";
                if (urlresultcallback != null) urlresultcallback.receivedResult("");
            }
        }

    }

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
}
