/*
 * Gson model of the backend's status, carrying its id, its start time and its version string. It
 * is not an Entity, so it has no database persistence.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Status information about the currently connected Backend.
 */
public class BackendStatus {

    @SerializedName("sarah_id")
    private String sarahId;

    @SerializedName("started")
    private Date started;

    @SerializedName("version")
    private String version;

    public String getVersion() {
        return version;
    }

    public Date getStarted() {
        return started;
    }

    public String getSarahId() {
        return sarahId;
    }
}
