/*
 * Holds one energy circuit as parsed from JSON: its id, title, sort position, whether usage
 * history exists and its consumption figure, all exposed read-only.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

/**
 * Data model DTO for an EnergyCircuit object.
 */
public class EnergyCircuit {
    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;
    @SerializedName("sort_order")
    private int sortOrder;
    @SerializedName("has_history")
    private boolean hasHistory;
    @SerializedName("consumption")
    private double consumption;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * A primitive flag, so it reads false when the JSON leaves it out.
     */
    public boolean hasHistory() {
        return hasHistory;
    }

    public double getConsumption() {
        return consumption;
    }
}
