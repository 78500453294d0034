package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

/**
 * Data model DTO for a PingResponse object.
 */
public class PingResponse extends Data {
    /**
     * Kept as the raw string from the payload, not turned into a Date.
     */
    @SerializedName("timestamp")
    private String timestamp;

    public String getTimestamp() {
        return timestamp;
    }
}
