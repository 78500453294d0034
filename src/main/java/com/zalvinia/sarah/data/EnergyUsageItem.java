/*
 * Pairs a timestamp with the energy consumed at that point; it can be filled from JSON or built
 * through its setters.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Data model DTO for a data EnergyUsageItem object.
 */
public class EnergyUsageItem {
    @SerializedName("timestamp")
    private Date timestamp;
    @SerializedName("energy_consumed")
    private Double energyConsumed;

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Returns 0.0 when no amount was set, so callers never unbox a null.
     */
    public double getEnergyConsumed() {
        return energyConsumed != null ? energyConsumed : 0.0;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setEnergyConsumed(Double energyConsumed) {
        this.energyConsumed = energyConsumed;
    }
}
