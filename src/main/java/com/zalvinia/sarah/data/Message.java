package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.UUID;

/**
 * Data model DTO for a message object.
 */
public class Message extends MessageEnvelope {
    // region LOCAL VARIABLES

    @SerializedName("data")
    private Data data;

    // endregion

    // region CONSTRUCTORS

    /**
     * Creates a Message object with an autocreated correlation id.
     * @param type Type of the message.
     * @param sender Name of the sender.
     * @param data {@link Data} object.
     */
    public Message(String type, String sender, Data data) {
        // Each new message gets a random UUID, which replies can use to match it through
        // isCorrelated.
        init(UUID.randomUUID().toString(), type, sender, data);
    }

    /**
     * Creates a Message object with a previously created correlation id.
     * @param correlationId Correlation id of the message.
     * @param type Type of the message.
     * @param sender Name of the sender.
     * @param data {@link Data} object.
     */
    public Message(String correlationId, String type, String sender, Data data) {
        // Reuse the request's correlation id here so that a reply can be matched to its request.
        init(correlationId, type, sender, data);
    }

    private void init(String correlationId, String type, String sender, Data data) {
        this.correlationId = correlationId;
        // The timestamp is the time the object is built, not the time it is sent.
        this.timestamp = new Date();
        this.type = type;
        this.sender = sender;
        this.data = data;
    }

    // endregion CONSTRUCTORS

    // region GETTERS & SETTERS

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    // endregion GETTERS & SETTERS

    // region LOCAL OPERATIONS

    /**
     * Checks if two messages are correlated
     * @param message Another Message object.
     * @return True if both messages are correlated.
     */
    public boolean isCorrelated(Message message) {
        // Returns false when either correlation id is missing, so two messages with no id never
        // match.
        return message != null && correlationId != null && correlationId.equals(message.getCorrelationId());
    }

    // endregion LOCAL OPERATIONS
}
