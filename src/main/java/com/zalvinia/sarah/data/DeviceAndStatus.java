/*
 * A plain holder that Gson fills, pairing a device number with its list of Status entries. A
 * message without a status array leaves the list null, so callers must check before iterating.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Status values for one device, an entry of a multiple_set_status message.
 */
public class DeviceAndStatus {

    @SerializedName("device")
    private int device;

    @SerializedName("status")
    private List<Status> status;

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public List<Status> getStatus() {
        return status;
    }

    public void setStatus(List<Status> status) {
        this.status = status;
    }
}
