/*
 * Builds a message, writes it to JSON with Utils.gson() and reads it back as Message, then checks
 * that the correlation id, the time, the class of the data and the data's own fields all come
 * through unchanged.
 */
package com.zalvinia.sarah.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.data.Updates;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hub's messages go through Utils.gson(): the type of a message decides the class of its data. */
@RunWith(RobolectricTestRunner.class)
public class MessageJsonTest {

    @Test
    public void updatesMessageSurvivesTheRoundTrip() {
        Device device = new Device();
        device.setId(12);
        device.setTitle("Ceiling light");
        // Attribute 3 with the value "true" as a string; both are checked again at the end of this
        // test, after the round trip.
        device.setStatus(Collections.singletonList(new Status(3, "true")));
        Updates updates = new Updates();
        updates.setDevices(Collections.singletonList(device));
        Message sent = new Message("get_status_response", "hub", updates);

        String json = Utils.gson().toJson(sent);
        Message read = Utils.gson().fromJson(json, Message.class);

        assertEquals(sent.getCorrelationId(), read.getCorrelationId());
        // Times are compared in whole seconds, so the JSON form of the timestamp does not have to
        // keep milliseconds: 12345 ms and 12999 ms both count as 12.
        assertEquals(sent.getTimestamp().getTime() / 1000, read.getTimestamp().getTime() / 1000);
        // The casts in the following lines rely on this: the reader must have chosen Updates as
        // the class of the data.
        assertTrue(read.getData() instanceof Updates);
        Device back = ((Updates) read.getData()).getDevices().get(0);
        assertEquals(12, back.getId());
        assertEquals("Ceiling light", back.getTitle());
        assertEquals(3, back.getStatus().get(0).getAttribute());
        assertEquals("true", back.getStatus().get(0).getValue());
    }

    @Test
    public void errorMessageKeepsItsTexts() {
        ErrorMessage error = new ErrorMessage();
        error.setTitle("Demo mode");
        error.setMessage("Not available");
        Message read = Utils.gson().fromJson(Utils.gson().toJson(new Message("error", null, error)), Message.class);

        // isError is asked of the message read back, not of the one sent, so whatever it depends
        // on must survive the JSON round trip.
        assertTrue(read.isError());
        assertEquals("Demo mode", ((ErrorMessage) read.getData()).getTitle());
        assertEquals("Not available", ((ErrorMessage) read.getData()).getMessage());
    }
}
