/*
 * Holds Gson-mapped details with an id, a name, sarahPk and sarahCert strings, and an MQTT host,
 * IP and port. Unlike the other classes here, it extends no base class and has no persistence
 * methods. Only the MQTT host and port have setters, so only those two can change after
 * deserialization.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

public class ServerInfo {
    @SerializedName("sarah_id")
    private String sarahId;

    @SerializedName("sarah_name")
    private String sarahName;

    @SerializedName("sarah_pk")
    private String sarahPk;

    @SerializedName("sarah_cert")
    private String sarahCert;

    @SerializedName("mqtt_host")
    private String mqttHost;

    @SerializedName("mqtt_ip")
    private String mqttIp;

    /**
     * The port is a primitive int, so a port missing from the JSON reads as 0 rather than null.
     */
    @SerializedName("mqtt_port")
    private int mqttPort;

    public String getSarahId() {
        return sarahId;
    }

    public String getSarahName() {
        return sarahName;
    }

    public String getSarahPk() {
        return sarahPk;
    }

    public String getSarahCert() {
        return sarahCert;
    }

    public String getMqttHost() {
        return mqttHost;
    }

    public void setMqttHost (String mqttHost) {
        this.mqttHost = mqttHost;
    }

    public String getMqttIp() {
        return mqttIp;
    }

    public int getMqttPort() {
        return mqttPort;
    }

    public void setMqttPort (int mqttPort) {
        this.mqttPort = mqttPort;
    }
}
