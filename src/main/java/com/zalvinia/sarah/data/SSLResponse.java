/*
 * Holds a Gson-mapped reply with a signed CSR, a content encryption key and the sarah_id and
 * client_id values. It has only getters, so its values come from deserialization.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

public class SSLResponse extends Data {

    @SerializedName("signed_csr")
    private String signedCSR;

    @SerializedName("content_encryption_key")
    private String contentEncryptionKey;

    @SerializedName("sarah_id")
    private String sarahId;

    @SerializedName("client_id")
    private String clientId;

    public String getSignedCSR() {
        return signedCSR;
    }

    public String getContentEncryptionKey() {
        return contentEncryptionKey;
    }

    public String getSarahId() {
        return sarahId;
    }

    public String getClientId() {
        return clientId;
    }
}
