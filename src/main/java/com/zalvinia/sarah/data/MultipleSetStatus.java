/*
 * Wraps a list of device and status entries as message data, serialized under the status key.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data model DTO for a data MultipleSetStatus object.
 */
public class MultipleSetStatus extends Data {
    @SerializedName("status")
    List<DeviceAndStatus> status;

    public void setStatus(List<DeviceAndStatus> status) {
        this.status = status;
    }

    public List<DeviceAndStatus> getStatus() {
        return status;
    }
}
