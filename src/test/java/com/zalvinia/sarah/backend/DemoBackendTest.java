package com.zalvinia.sarah.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Demo mode: the bundled home is loaded into the demo database and answers requests as the hub would. */
@RunWith(RobolectricTestRunner.class)
public class DemoBackendTest {

    private static final int LIVING_ROOM = 4;
    private static final int CEILING_LIGHT = 10;
    private static final int LIGHT_ON_OFF = 1;

    private final List<Message> received = new ArrayList<>();
    private final Sarah.SarahListener listener = received::add;

    @Before
    public void loadDemoHome() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
    }

    @After
    public void leaveDemoMode() {
        Sarah.getInstance().removeListener(listener);
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    @Test
    public void demoHomeIsReadBackFromTheDatabase() {
        Area room = Utils.data().getArea(LIVING_ROOM);
        assertEquals("Living room", room.getTitle());
        List<Device> devices = Utils.data().getDevices(room);
        assertEquals(7, devices.size());
        assertEquals("Ceiling light", Utils.data().getDevice(CEILING_LIGHT).getTitle());
        assertEquals("true", lightStatus());

        int scenes = 0;
        for (Action action : Utils.data().getActions()) {
            if (action.getType() == 1000) {
                scenes++;
            }
        }
        assertEquals(3, scenes);
    }

    @Test
    public void setStatusOnALightIsStoredAndAnswered() {
        Sarah.getInstance().addListener(listener);
        ShadowLooper.idleMainLooper();

        Message request = Sarah.getInstance().setStatus(CEILING_LIGHT, LIGHT_ON_OFF, "false");
        ShadowLooper.idleMainLooper();

        Message reply = null;
        for (Message message : received) {
            if (request.getCorrelationId().equals(message.getCorrelationId())) {
                reply = message;
            }
        }
        assertNotNull("no reply to the set_status request", reply);
        assertTrue(reply.isStatusResponse());
        Device changed = ((Updates) reply.getData()).getDevices().get(0);
        assertEquals(CEILING_LIGHT, changed.getId());

        Utils.data().invalidate();
        assertEquals("false", lightStatus());
    }

    @Test
    public void requestsTheDemoCannotServeGetTheDemoAlert() {
        Sarah.getInstance().addListener(listener);
        ShadowLooper.idleMainLooper();

        Message request = Sarah.getInstance().deleteDevice(CEILING_LIGHT);
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        assertEquals(request.getCorrelationId(), received.get(0).getCorrelationId());
        assertTrue(received.get(0).isError());
        assertFalse(Utils.data().getDevices().isEmpty());
        assertNotNull(Utils.data().getDevice(CEILING_LIGHT));
    }

    private String lightStatus() {
        for (Status status : Utils.data().getDevice(CEILING_LIGHT).getStatus()) {
            if (status.getAttribute() == LIGHT_ON_OFF) {
                return status.getValue();
            }
        }
        return null;
    }
}
