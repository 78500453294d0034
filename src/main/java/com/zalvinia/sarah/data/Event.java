/*
 * Models an event record as parsed from JSON: display text, a level, creation time and author, a
 * message, optional ids of the related action, device, category, area and service, attached video
 * and image resources, and a type string. It inherits the id and database mapping from Entity but
 * adds no columns of its own, so only the id is written by getContentValues and read by load.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Data model DTO for an event object.
 */
public class Event extends Entity {
    /**
     * Type values for activity simulation events; the type field may hold one of these dotted
     * names.
     */
    public static final String TYPE_ACTIVITY_SIMULATION_EVENT = "service.activitysimulation.event";
    public static final String TYPE_ACTIVITY_SIMULATION_EVENT_PLANNED = "service.activitysimulation.event_planned";
    public static final String TYPE_ACTIVITY_SIMULATION_STARTED = "service.activitysimulation.started";
    public static final String TYPE_ACTIVITY_SIMULATION_STOPPED = "service.activitysimulation.stopped";

    @SerializedName("title")
    private String title;
    @SerializedName("sub_title")
    private String subTitle;
    @SerializedName("level")
    private Integer level;
    /**
     * A primitive flag, so it reads false when the JSON leaves it out, while the Integer fields
     * stay null.
     */
    @SerializedName("return_previous_events")
    private boolean returnPreviousEvents;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("created_by")
    private String createdBy;
    @SerializedName("message")
    private String message;
    @SerializedName("action")
    private Integer action;
    @SerializedName("device")
    private Integer device;
    @SerializedName("category")
    private Integer category;
    @SerializedName("area")
    private Integer area;
    @SerializedName("service")
    private Integer service;
    @SerializedName("video")
    private Resource video;
    @SerializedName("image")
    private Resource image;
    @SerializedName("type")
    private String type;

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public Integer getLevel() {
        return level;
    }

    /**
     * Returns the return_previous_events flag as received; this class does not act on it.
     */
    public boolean returnPreviousEvents() {
        return returnPreviousEvents;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getMessage() {
        return message;
    }

    public Integer getAction() {
        return action;
    }

    public Integer getDevice() {
        return device;
    }

    public Integer getCategory() {
        return category;
    }

    public Integer getArea() {
        return area;
    }

    public Integer getService() {
        return service;
    }

    public Resource getVideo() {
        return video;
    }

    public Resource getImage() {
        return image;
    }

    public String getType() {
        return type;
    }
}
