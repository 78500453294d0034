package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

/**
 * Data model DTO for a data EnergyDevice data.
 */
public class EnergyDevice {
    /**
     * Links energy data to a device by its id alone; the device itself is held elsewhere.
     */
    @SerializedName("device_id")
    private int deviceId;
    @SerializedName("has_history")
    private boolean hasHistory;

    public int getDeviceId() {
        return deviceId;
    }

    public boolean hasHistory() {
        return hasHistory;
    }
}
