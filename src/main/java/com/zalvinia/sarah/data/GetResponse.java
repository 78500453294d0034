/*
 * Gson fills either events or energyUsageResponse from the JSON, so readers test which one is
 * non-null. Energy usage has no setter and arrives only by parsing, while events can also be set.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data of a "get_response" message: the events of an event query, or the energy usage details
 * of a service query. Only the part that was asked for is set.
 */
public class GetResponse extends Data {

    @SerializedName("events")
    private List<Event> events;

    @SerializedName("energy_usage")
    private EnergyUsageResponse energyUsageResponse;

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public EnergyUsageResponse getEnergyUsageResponse() {
        return energyUsageResponse;
    }
}
