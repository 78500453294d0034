/*
 * A write-only payload: every field has a setter and no getter, so the values leave this object
 * only through JSON serialisation. Each setter stores the string exactly as given, with no
 * trimming or checks. Any field that is never set stays null and is left out of the JSON. Nothing
 * enforces that all nine fields are filled before the message is sent.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

/**
 * Data of the "add" message that registers this client with a Sarah: the user's credentials,
 * the client's public key and certificate signing request, and a description of the device.
 */
public class SSLParams extends Data {

    @SerializedName("user_login")
    private String userLogin;

    @SerializedName("user_password")
    private String userPassword;

    @SerializedName("sender")
    private String sender;

    @SerializedName("client_id")
    private String clientId;

    @SerializedName("client_pk")
    private String clientPk;

    @SerializedName("client_key_csr")
    private String clientKeyCsr;

    @SerializedName("device_guid")
    private String deviceGUID;

    @SerializedName("device_name")
    private String deviceName;

    @SerializedName("device_type")
    private String deviceType;

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientPk(String clientPk) {
        this.clientPk = clientPk;
    }

    public void setClientKeyCsr(String clientKeyCsr) {
        this.clientKeyCsr = clientKeyCsr;
    }

    public void setDeviceGUID(String deviceGUID) {
        this.deviceGUID = deviceGUID;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
