/*
 * Holds a source day number and two integer lists, target days and target climate zones, set once
 * in the constructor and serialized by Gson; the lists are kept as the references passed in, and
 * the getters return them directly.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TimeProfilesCopy
{
    @SerializedName("source_day")
    private int sourceDay;

    @SerializedName("target_day")
    private List<Integer> targetDays;

    @SerializedName("target_climate_zones")
    private List<Integer> targetClimateZones;

    public TimeProfilesCopy(int sourceDay, List<Integer> targetDays, List<Integer> targetClimateZones)
    {
        this.sourceDay = sourceDay;
        this.targetDays = targetDays;
        this.targetClimateZones = targetClimateZones;
    }

    public int getSourceDay()
    {
        return sourceDay;
    }

    public List<Integer> getTargetDays()
    {
        return targetDays;
    }

    public List<Integer> getTargetClimateZones()
    {
        return targetClimateZones;
    }
}
