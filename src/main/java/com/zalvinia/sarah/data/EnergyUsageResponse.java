/*
 * Carries an energy usage reply that can name a device, a circuit or both, each with its own usage
 * details block. Ids and details absent from the JSON stay null, so each getter can return null.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

/**
 * Data model DTO for a data EnergyUsageResponse object.
 */
public class EnergyUsageResponse {
    @SerializedName("device_id")
    private Integer deviceId;
    @SerializedName("circuit_id")
    private Integer circuitId;
    @SerializedName("usage_device_detail")
    private EnergyUsageDetails usageDeviceDetails;
    @SerializedName("usage_circuit_detail")
    private EnergyUsageDetails usageCircuitDetails;

    public Integer getCircuitId() {
        return circuitId;
    }

    public EnergyUsageDetails getUsageCircuitDetails() {
        return usageCircuitDetails;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public EnergyUsageDetails getUsageDeviceDetails() {
        return usageDeviceDetails;
    }
}
