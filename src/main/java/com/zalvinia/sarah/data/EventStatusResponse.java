package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

/**
 * Data model DTO for a EventStatusResponse object.
 */
public class EventStatusResponse extends Data {
    /**
     * A missing field reads as 0.
     */
    @SerializedName("count_error")
    private int countError;

    public int getCountError() {
        return countError;
    }
}
