/*
 * Holds the header fields shared by messages (type, correlation id, timestamp and sender) and
 * classifies a message by comparing its type with fixed strings. An update response is either a
 * database or a status response; a null type matches no check.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Data model DTO for a messageEnvelope object.
 */
public class MessageEnvelope {

    @SerializedName("type")
    protected String type;
    @SerializedName("correlation_id")
    protected String correlationId;
    @SerializedName("timestamp")
    protected Date timestamp;
    @SerializedName("sender")
    protected String sender;

    public MessageEnvelope() {

    }

    public String getCorrelationId() {
        return correlationId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getSender() {
        return sender;
    }

    /**
     * Matching is exact and case-sensitive, and the null check keeps an absent type from throwing.
     */
    public boolean isDatabaseResponse() {
        return type != null && type.equals("get_database_response");
    }

    public boolean isStatusResponse() {
        return type != null && type.equals("get_status_response");
    }

    public boolean isUpdateResponse() {
        return isDatabaseResponse() || isStatusResponse();
    }

    public boolean isError() {
        return type != null && type.equals("error");
    }

    /**
     * The type Sarah.postOnlineMessage gives a hub "online" status.
     */
    public boolean isOnline() {
        return type != null && type.equals("online");
    }
}
