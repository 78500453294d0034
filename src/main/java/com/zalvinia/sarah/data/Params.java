/*
 * Collects request parameters naming a circuit or device and a begin and end time; it has setters
 * only, and unset fields stay null, which Gson leaves out of the JSON by default.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Data model DTO for a data params object.
 */
public class Params {
    @SerializedName("circuit_id")
    private Integer circuitId;
    @SerializedName("device_id")
    private Integer deviceId;
    @SerializedName("begin")
    private Date begin;
    @SerializedName("end")
    private Date end;

    public void setCircuitId(int circuitId) {
        this.circuitId = circuitId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
