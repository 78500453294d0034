package com.zalvinia.sarah.backend;

import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Utils;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Demo mode: the bundled home is loaded into the demo database and answers requests as the hub would. */
@RunWith(RobolectricTestRunner.class)
public class DemoBackendTest {

    private static final int LIVING_ROOM = 4;
    private static final int CEILING_LIGHT = 10;
    private static final int LIGHT_ON_OFF = 1;

    @Rule
    public final DemoHome home = DemoHome.load();

    @Test
    public void demoHomeIsReadBackFromTheDatabase() {
        Area room = Utils.data().getArea(LIVING_ROOM);
        assertEquals("Living room", room.getTitle());
        List<Device> devices = Utils.data().getDevices(room);
        assertEquals(7, devices.size());
        assertEquals("Ceiling light", Utils.data().getDevice(CEILING_LIGHT).getTitle());
        assertEquals("true", stored(CEILING_LIGHT, LIGHT_ON_OFF));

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
        Message request = Sarah.getInstance().setStatus(CEILING_LIGHT, LIGHT_ON_OFF, "false");
        idle();

        Message reply = null;
        for (Message message : home.replies) {
            if (request.getCorrelationId().equals(message.getCorrelationId())) {
                reply = message;
            }
        }
        assertNotNull("no reply to the set_status request", reply);
        assertTrue(reply.isStatusResponse());
        Device changed = ((Updates) reply.getData()).getDevices().get(0);
        assertEquals(CEILING_LIGHT, changed.getId());

        assertEquals("false", stored(CEILING_LIGHT, LIGHT_ON_OFF));
    }
}
