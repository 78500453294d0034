/*
 * Pairs a circuit id with its energy consumption, read from the JSON key core.energy.consumption.
 * Widget stores a list of these as text.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

public class WidgetCircuitConsumption {

    @SerializedName("circuit_id")
    private int     circuitId;
    @SerializedName("core.energy.consumption")
    private double  consumption;

    public int getCircuitId() {
        return circuitId;
    }

    public double getConsumption() {
        return consumption;
    }
}
