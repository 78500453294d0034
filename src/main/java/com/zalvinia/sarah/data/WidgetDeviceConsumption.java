/*
 * Pairs a device id with its energy consumption, read from the JSON key core.energy.consumption.
 * Widget stores a list of these as text.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

public class WidgetDeviceConsumption {

    @SerializedName("device_id")
    private int     deviceId;
    @SerializedName("core.energy.consumption")
    private double  consumption;

    public int getDeviceId() {
        return deviceId;
    }

    public double getConsumption() {
        return consumption;
    }
}
