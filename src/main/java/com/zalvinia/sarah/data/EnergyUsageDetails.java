/*
 * Holds a current usage reading and a list of timed usage items, used for both device and circuit
 * usage.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data model DTO for a data EnergyUsageDetails object.
 */
public class EnergyUsageDetails {
    @SerializedName("current")
    private Double current;
    @SerializedName("history")
    List<EnergyUsageItem> history;

    /**
     * A missing current value reads as 0 instead of failing on unboxing.
     */
    public double getCurrent() {
        return current != null ? current : 0;
    }

    public List<EnergyUsageItem> getHistory() {
        return history;
    }
}
