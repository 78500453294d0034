/*
 * Adds HTTP Digest authentication to an HttpURLConnection. tryAuth reads the response code and,
 * only on 401, calls tryDigestAuthentication. That method parses the WWW-Authenticate challenge
 * and computes the MD5 response from the username, password, request method and path. It returns a
 * new connection to the same URL with the Authorization header set, which the caller must use in
 * place of the original. A null result from tryDigestAuthentication becomes an
 * AuthenticationException.
 */
package com.zalvinia.sarah.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpDigestAuth {

    private static final String TAG = "HttpDigestAuth";


    /**
     * getResponseCode makes the request if it has not been made yet. Any status other than 401
     * returns the input connection unchanged.
     */
    public HttpURLConnection tryAuth(HttpURLConnection connection, String username, String password) throws IOException {
        if(connection.getResponseCode() == 401) {
            connection = tryDigestAuthentication(connection, username, password);
            if(connection == null) {
                throw new AuthenticationException();
            }
        }
        return connection;
    }

    /**
     * Extends IOException, so callers that already catch IOException from tryAuth also catch
     * failed authentication.
     */
    public static class AuthenticationException extends IOException {

        private static final long serialVersionUID = 1L;

        public AuthenticationException() {
            super("Problems authenticating");
        }

    }

    /**
     * Try to make a digest authenticated connection
     *
     * @param input Input URLConnection
     * @return A new URL Connection with the Auth header attached, or null
     */
    public static HttpURLConnection tryDigestAuthentication
    (HttpURLConnection input, String username, String password) {
        SarahLog.d(TAG, "trueing digest");

        // Every response header and value is logged before the challenge is read.
        Map<String, List<String>> headers = input.getHeaderFields();
        final Set<Map.Entry<String, List<String>>> entrySet = headers.entrySet();
        for (Map.Entry<String, List<String>> mapEntry : entrySet) {
            SarahLog.d(TAG, "Entry " + mapEntry.getKey() + "   " + mapEntry.getValue());
            for(String s : mapEntry.getValue()) {
                SarahLog.d(TAG, "VALUE: " + s);
            }

        }

        String headerField;
        // Looked up by the exact key "WWW-Authenticate"; several values are joined with single
        // spaces into one string.
        List<String> headerList = headers.get("WWW-Authenticate");
        headerField = "";
        if (headerList != null) {
            for(String s : headerList) {
                headerField =  headerField + (headerField.length() > 0 ? " " : "") + s;
            }
        }
        SarahLog.d(TAG, "header field " + headerField);


        // Only the Digest scheme is handled; a Basic or missing challenge returns null. The
        // substring skips the seven characters of "Digest ".
        if (headerField != null && headerField.startsWith("Digest ")) {

            HashMap<String, String> fields = splitAuthFields(headerField.substring(7));

            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }

            try {

                // HA1 <- MD5(username:realm:password)
                md5.reset();
                String ha1str = username + ":" +
                        fields.get("realm") + ":" +
                        password;
                // All hash inputs are encoded as ISO-8859-1; if that encoding is unavailable the
                // method returns null.
                md5.update(ha1str.getBytes("ISO-8859-1"));
                byte[] ha1bytes = md5.digest();
                // HA1 and HA2 go into the final hash as hex strings, not raw bytes.
                String HA1 = Utils.bytesToHexString(ha1bytes);

                // HA2 <- MD5(method:uri)
                md5.reset();

                // The URL path and query are hashed; the same request-URI must go into the uri field
                // below or the server's check will not match.
                String ha2str = input.getRequestMethod() + ":" + input.getURL().getFile();
                md5.update(ha2str.getBytes("ISO-8859-1"));
                String HA2 = Utils.bytesToHexString(md5.digest());

                // HA3 <- MD5(HA1:nonce:HA2)
                md5.reset();
                // The response is MD5 over HA1, nonce and HA2 joined with colons.
                String ha3str = HA1 + ":" + fields.get("nonce") + ":" + HA2;
                md5.update(ha3str.getBytes("ISO-8859-1"));
                String HA3 = Utils.bytesToHexString(md5.digest());


                // Generate the HTTP Header
                StringBuilder b = new StringBuilder(128);
                b.append("Digest ");
                b.append("username").append("=\"").append(username).append("\",");

                b.append("realm").append("=\"").append(fields.get("realm")).append("\",");
                b.append("nonce").append("=\"").append(fields.get("nonce")).append("\",");
                b.append("uri").append("=\"").append(input.getURL().getFile()).append("\",");
                b.append("response").append("=\"").append(HA3).append("\""); // "qop" is not supported
                if (fields.get("opaque") != null) {
                    b.append(",opaque").append("=\"").append(fields.get("opaque")).append("\"");
                }

                HttpURLConnection toReturn = null;
                try {
                    // openConnection does not connect yet, so the header can still be added; only
                    // this header is set on the new connection.
                    toReturn = (HttpURLConnection) input.getURL().openConnection();
                    toReturn.addRequestProperty("Authorization", b.toString());
                    SarahLog.d(TAG, "generated auth header");
                    return toReturn;
                } catch (IOException e) {
                    return null;
                }
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Parses a header parameter string and returns a map
     */
    private static HashMap<String, String> splitAuthFields(String string) {
        HashMap<String, String> toReturn = new HashMap<String, String>();
        String[] splitStrings = string.split(",");
        if (splitStrings != null && splitStrings.length > 0) {
            for (String splitString : splitStrings) {
                String[] keyValuePair = splitString.split("=", 2);
                if (keyValuePair != null && keyValuePair.length >= 2) {
                    toReturn.put(
                            trim(keyValuePair[0]),
                            trim(keyValuePair[1]));
                }
            }
        }
        return toReturn;
    }


    /**
     * Trim spaces and quotes from the input string
     */
    private static String trim(String input) {
        // Strips leading and trailing tabs, spaces and double quotes, so ` "home"` becomes home;
        // inner characters are kept.
        return input.replaceAll("^[\t \"]+", "").replaceAll("[\t \"]+$", "");
    }
}
