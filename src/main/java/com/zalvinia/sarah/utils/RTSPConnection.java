package com.zalvinia.sarah.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Local TCP proxy for one RTSP session. It accepts a single player connection on a loopback port,
 * forwards traffic both ways to the target server, and answers digest challenges using the
 * credentials from the URL.
 */
public class RTSPConnection implements Runnable {

    /** Tag for the {@link SarahLog}. */
    private static final String TAG = "RTSPConnection";

    /** Interface definitions for listeners. */
    public interface IRTSPListener {
        void onRtspProxyReady(String url);
        void onRtspProxyError(RTSPError error);
    }

    /** Enumeration of the RTSP errors, to be used with the defined {@link RTSPConnection.IRTSPListener}. */
    public enum RTSPError {
        ProxyTimedOut,
        CouldNotStartProxy,
        RemoteConnectionDropped,
        LocalConnectionDropped
    }

    /** The RTSP connection listener. */
    private final IRTSPListener listener;

    public class RTSPException extends Exception {
    }

    /** The user info field. */
    private String targetRtspUserInfo;
    /** The host address. */
    private String targetRtspServerHost;
    /** The RTSP protocol; it should be "rtsp" as only a RTSP connection can be passed through. */
    private String targetRtspServerProto;
    /** The port number. */
    private int targetRtspServerPort = -1;
    /** The path, relative to the RTSP server, to the desired media. For example, {@code "/h264".} */
    private String targetRtspServerPath;
    /** The query that will be added to the RTSP path. */
    private String targetRtspServerQuery;

    /** The port on which the RTSP connections will be forwarded. */
    private int listeningOnPort;

    /** The temporary digest value. */
    private String realm;
    /** The temporary digest value. */
    private String nonce;
    /** The temporary digest value, echoed back when the camera sends one. */
    private String opaque;

    /**
     * Constructs an RTSP connection, which will forward all the requests to the specified RTSP url
     * and return the modified url, depending on where the {@link IRTSPListener#onRtspProxyReady(String)}
     * has started forwarding the connections.
     *
     * @param rtspListener
     *             The RTSP listener
     * @param url
     *             The remote target RTSP url to which the RTSP connection will be established
     */
    public RTSPConnection(IRTSPListener rtspListener, String url) throws RTSPException {
        listener = rtspListener;

        if (url == null)
            throw new RTSPException();

        URI parsedURL;
        try {
            parsedURL = new URI(url);
        } catch (URISyntaxException e) {
            throw new RTSPException();
        }

        targetRtspServerHost = parsedURL.getHost();
        // An empty or unparsable host leaves nothing to connect to, so construction fails.
        if (targetRtspServerHost == null || targetRtspServerHost.equals(""))
            throw new RTSPException();

        targetRtspServerProto = parsedURL.getScheme();
        // A URL without a scheme is treated as rtsp. Any other scheme is rejected because only
        // RTSP can be passed through.
        if (targetRtspServerProto == null)
            targetRtspServerProto = "rtsp";
        if (!targetRtspServerProto.equalsIgnoreCase("rtsp"))
            throw new RTSPException();

        targetRtspServerPort = parsedURL.getPort();
        // URI reports -1 for a missing port, so the RTSP default 554 is used.
        if (targetRtspServerPort == -1)
            targetRtspServerPort = 554;

        // The raw "user:password" part, or null. It is later split on ":" by buildAuthHeader.
        targetRtspUserInfo = parsedURL.getUserInfo();

        targetRtspServerPath = parsedURL.getPath();

        targetRtspServerQuery = parsedURL.getQuery();
    }

    /** Starts this RTSP connection. */
    @Override
    public void run() {
        ServerSocket listen = null;
        try {
            // Port 0 lets the system pick a free port, and binding to localhost accepts only local
            // players. The backlog is 50.
            listen = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        }
        catch (IOException e1) {
            listener.onRtspProxyError(RTSPError.CouldNotStartProxy);
            return;
        }
        Socket remote;
        try {
            // The remote connection is opened before the URL is reported. If it fails, the
            // listening socket is closed and no listener call is made.
            remote = new Socket(targetRtspServerHost, targetRtspServerPort);
        }
        catch (IOException e1) {
            try {
                listen.close();
            } catch (IOException e) {
            }
            return;
        }

        listeningOnPort = listen.getLocalPort();

        // send this URI back to player
        String userAtString = "";
        if (targetRtspUserInfo != null)
            userAtString = targetRtspUserInfo + "@";
        String connectUrl = targetRtspServerProto + "://" + userAtString + "localhost:" + listeningOnPort
                         + targetRtspServerPath + (targetRtspServerQuery != null && targetRtspServerQuery.length() > 0 ? "?" + targetRtspServerQuery : "");
        // The URL is handed to the listener before accept, so the player can connect to the port
        // while accept waits.
        listener.onRtspProxyReady(connectUrl);

        // wait for connection from player
        Socket local;
        try {
            // Waits at most 30 seconds for the player. On timeout, both sockets are closed and
            // ProxyTimedOut is reported.
            listen.setSoTimeout(30000);
            local = listen.accept();
        }
        catch (IOException e) {
            try {
                listen.close();
            } catch (IOException e1) {
            }
            try {
                remote.close();
            } catch (IOException e1) {
            }
            listener.onRtspProxyError(RTSPError.ProxyTimedOut);
            return;
        }
        try {
            listen.close();
        } catch (IOException e) {
        }

        try {
            // One thread per direction. Whichever ends first closes both sockets in shutdown,
            // which makes the other thread's read fail and end too.
            new LocalToRemote(local, remote).start();
            new RemoteToLocal(remote, local).start();
        }
        catch (IOException e) {
            try {
                local.close();
            } catch (IOException e1) {
            }
            try {
                listen.close();
            } catch (IOException e1) {
            }
            try {
                remote.close();
            } catch (IOException e1) {
            }
            listener.onRtspProxyError(RTSPError.CouldNotStartProxy);
        }
    }

    /** Abstract class that forwards the RTSP connections. */
    private abstract class ForwardTCPThread extends Thread {
        private Socket socket_in, socket_out;
        protected InputStream in;
        protected OutputStream out;

        /**
         * Constructs a forwarder thread between the two given sockets.
         *
         * @param socketIn
         *             The socket from which the inputsteam will be read from.
         * @param socketOut
         *             The socket to which the outputstream will be written to.
         * @throws IOException
         */
        public ForwardTCPThread(Socket socketIn, Socket socketOut) throws IOException {
            super();

            socket_in = socketIn;
            socket_out = socketOut;

            in = socket_in.getInputStream();
            out = socket_out.getOutputStream();
        }

        /**
         * Closes both streams and both sockets, ignoring errors, so it can run from either thread
         * even after the other has already closed them.
         */
        protected void shutdown() {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            try {
                socket_in.close();
            } catch (IOException e) {
            }
            try {
                socket_out.close();
            } catch (IOException e) {
            }
        }
    }

    private class RemoteToLocal extends ForwardTCPThread {

        /**
         * Constructs a forwarder thread between the two given sockets.
         *
         * @param in
         *             The socket from which the inputsteam will be read from.
         * @param out
         *             The socket to which the outputstream will be written to.
         * @throws IOException
         */
        public RemoteToLocal(Socket in, Socket out) throws IOException {
            super(in, out);

            setName(getClass().getSimpleName());
        }

        @Override
        public void run() {
            // A 4096-byte buffer. Each read is logged and processed on its own.
            byte[] buf = new byte[4096];
            int count;
            try {
                while ((count = in.read(buf)) > 0) {
                    // Responses are only parsed and rewritten when the URL carried user info.
                    // Otherwise bytes are copied through untouched.
                    if (targetRtspUserInfo != null) {
                        String temp = new String(buf, 0, count, "UTF-8");
                        SarahLog.d(TAG + "<-", temp);
                        boolean transport = false;
                        // The -1 limit keeps trailing empty pieces, so the blank line that ends
                        // the headers is not dropped.
                        String[] strings = temp.split("\r\n", -1);
                        for (String s : strings) {
                            if (s.contains("WWW-Authenticate")) { // need to remember realm and nonce to be able to fake auth
                                realm = retrieve("realm", s);
                                nonce = retrieve("nonce", s);
                                opaque = retrieve("opaque", s);
                            }
                            else if (s.contains("Transport:")) {
                                if (s.contains("server_port"))
                                    transport = true;
                            }
                        }
                        if (transport) {
                            // rewrite the transport so the player reads data from the remote host
                            temp = temp.replace("server_port", "source="+targetRtspServerHost+";address="+targetRtspServerHost+";server_port");
                            SarahLog.d(TAG + "<-*", temp);
                            byte[] data = temp.getBytes("UTF-8");
                            out.write(data, 0, data.length);
                        }
                        else {
                            out.write(buf, 0, count);
                        }
                    }
                    else {
                        out.write(buf, 0, count);
                    }
                }
            }
            catch (IOException e) {
                listener.onRtspProxyError(RTSPError.RemoteConnectionDropped);
            }
            shutdown();
        }
    }

    public class LocalToRemote extends ForwardTCPThread {

        /**
         * Constructs a forwarder thread between the two given sockets.
         *
         * @param in
         *             The socket from which the inputsteam will be read from.
         * @param out
         *             The socket to which the outputstream will be written to.
         * @throws IOException
         */
        public LocalToRemote(Socket in, Socket out) throws IOException {
            super(in, out);

            setName(getClass().getSimpleName());
        }

        @Override
        public void run() {
            byte[] buf = new byte[4096];
            int count;
            try {
                String method = null;
                String uri = null;
                // read returns -1 at end of stream, and a zero count also ends forwarding.
                while ((count = in.read(buf)) > 0) {
                    String temp = new String(buf, 0, count, "ISO-8859-1");
                    // requests may carry credentials, so only their size is logged
                    SarahLog.d(TAG + "->", count + " bytes");
                    // Each read is treated as one message and split into lines, and the lines are
                    // rejoined with CRLF when rebuilt.
                    String[] strings = temp.split("\r\n", -1);
                    String str_buf = "";
                    if (strings.length > 0) {
                        String firstLine = strings[0];
                        String[] elements = firstLine.split(" ");
                        // A request line has the form "METHOD URI RTSP/1.0". The method and URI of
                        // the last such line are kept, so later reads without one still sign with
                        // them.
                        if (elements.length >= 3) {
                            method = elements[0];
                            uri = elements[1];
                        }
                    }
                    boolean authHeaderSent = false;
                    for (String s : strings) {
                        // realm and nonce are written by the RemoteToLocal thread when a
                        // WWW-Authenticate header passes through. Until a challenge has been seen,
                        // requests go out unchanged.
                        if ((realm != null) && (nonce != null)) { // skipped unless we've seen auth requests due
                                                                  // to userinfo
                            if (s.contains("Authorization: Digest")) {
                                String authHeader = buildAuthHeader(method, uri, realm, nonce);
                                if (authHeader != null) { // skipped if bad userinfo
                                    s = authHeader;
                                    authHeaderSent = true;
                                }
                            }
                            else if (s.contains("CSeq:") && !authHeaderSent) {
                                String authHeader = buildAuthHeader(method, uri, realm, nonce);
                                if (authHeader != null) { // skipped if bad userinfo
                                    // When the request has no Authorization line, the generated
                                    // header is inserted just before the CSeq line. authHeaderSent
                                    // keeps it from being added twice in one read.
                                    s = authHeader + "\r\n" + s; // auth header goes before the CSeq line
                                    authHeaderSent = true;
                                }
                            }
                        }
                        
                        str_buf += s + "\r\n";
                    }
                    str_buf = str_buf.substring(0, str_buf.length() - 2);
                    byte[] data = str_buf.getBytes("ISO-8859-1");
                    SarahLog.d(TAG + "->*", data.length + " bytes");
                    out.write(data, 0, data.length);
                }
            }
            catch (IOException e) {
                listener.onRtspProxyError(RTSPError.LocalConnectionDropped);
            }
            shutdown();
        }

    }

    /**
     * Builds a Digest Authorization header from the user info, so the player's own credentials
     * need not match. The response is MD5(HA1:nonce:HA2), where HA1 = MD5(user:realm:password) and
     * HA2 = MD5(method:uri), each written as hex. No qop or cnonce is sent. It returns null when
     * the user info does not split into exactly two parts on ":" ("user" or "a:b:c" both fail), or
     * when MD5 or ISO-8859-1 is unavailable.
     */
    private String buildAuthHeader(String method, String uri, String realm, String nonce) {
        String[] authInfo = targetRtspUserInfo.split(":");
        if (authInfo.length != 2) {
            return null;
        }
        String username = authInfo[0];
        String password = authInfo[1];

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e2) {
            return null;
        }
        String HA1;
        String HA2;
        String HA3;
        try {
            md5.reset();
            String ha1 = username + ":" + realm + ":" + password;
            md5.update(ha1.getBytes("ISO-8859-1"));
            byte[] ha1bytes = md5.digest();
            HA1 = Utils.bytesToHexString(ha1bytes);
            md5.reset();
            String ha2 = method + ":" + uri;
            md5.update(ha2.getBytes("ISO-8859-1"));
            HA2 = Utils.bytesToHexString(md5.digest());
            md5.reset();
            String ha3 = HA1 + ":" + nonce + ":" + HA2;
            md5.update(ha3.getBytes("ISO-8859-1"));
            HA3 = Utils.bytesToHexString(md5.digest());
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }

        StringBuilder sb = new StringBuilder(128);
        sb.append("Authorization: Digest ");
        sb.append("username").append("=\"").append(username).append("\", ");
        sb.append("realm").append("=\"").append(realm).append("\", ");
        sb.append("nonce").append("=\"").append(nonce).append("\", ");
        sb.append("uri").append("=\"").append(uri).append("\", ");
        sb.append("response").append("=\"").append(HA3).append("\"");
        if (opaque != null) {
            sb.append(", opaque").append("=\"").append(opaque).append("\"");
        }
        return sb.toString();
    }

    /**
     * Returns the quoted value after pattern=". For example, realm="cam" yields cam. It returns
     * null if the key is missing or the closing quote is absent.
     */
    private String retrieve(String pattern, String string) {
        String ret = null;
        int ix = string.indexOf(pattern+"=\"");
        if (ix >= 0) {
            String temp = string.substring(ix + pattern.length() + 2);
            int ix2 = temp.indexOf("\"");
            if (ix2 >= 0)
                ret = temp.substring(0, ix2);
        }
        return ret;
    }

}
