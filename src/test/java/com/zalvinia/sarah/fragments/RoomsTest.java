/*
 * Checks the room list of the Rooms tab: the floor title, each device row's status text, and the
 * living room's all-off button. Against a live hub, it checks that a row follows a status change
 * sent from the hub's console. statusShown takes any Home, so the same lookup serves the demo home
 * and the live home.
 */
package com.zalvinia.sarah.fragments;

import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.inner;
import static com.zalvinia.sarah.testing.DemoHome.shownRow;
import static com.zalvinia.sarah.testing.DemoHome.stored;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.testing.Home;
import com.zalvinia.sarah.testing.LiveHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 22, the rooms list of the demo home: the ground floor opens on the living room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-port")
public class RoomsTest {

    private static final int LIVING_ROOM = 4;
    private static final int CEILING_LIGHT = 10;

    @Rule
    public final DemoHome home = DemoHome.start();

    @Before
    public void openRooms() {
        tap(home.main.findViewById(R.id.btnNavRooms));
    }

    @Test
    public void theRoomListsItsDevicesAndAllOffSwitchesThemOff() {
        assertEquals("Ground floor", text(home.main.getCurrentFragment().getView(), R.id.floorTitle));
        assertEquals("On", statusShown(home, "Ceiling light"));
        assertEquals("100 %", statusShown(home, "Window blind"));

        // All off runs through the demo backend. The button stays selected while the run is
        // pending and clears when its result arrives, within a second of idling.
        View allOff = home.room(LIVING_ROOM).getView().findViewById(R.id.buttonOff);
        allOff.performClick();
        assertTrue("the button shows the run", allOff.isSelected());
        idle(1000);

        assertFalse("run_result ends the run", allOff.isSelected());
        // Both the stored field and the row's text must change, so the list has redrawn from the
        // new data.
        assertEquals("false", stored(CEILING_LIGHT, 1));
        assertEquals("Off", statusShown(home, "Ceiling light"));
    }

    /** Job 22 on the hub: a device switched on the hub's console reads its new status in its room's list. */
    @Test
    public void aRoomRowFollowsTheHubsStatus() throws Exception {
        // The demo home from the rule is closed before the live one opens. The try block closes
        // the live home even when an assertion fails.
        home.close();
        try (LiveHome live = LiveHome.open()) {
            tap(live.main.findViewById(R.id.btnNavRooms));
            assertEquals("Off, 40 %", statusShown(live, "Reading lamp"));
            live.hub.command("device s1 11 core.light.onoff true");
            // The change arrives asynchronously, so the test idles until the row reads "On, 40 %"
            // instead of checking once. The 40 % part stays as it was.
            LiveHome.idleUntil(() -> "On, 40 %".equals(statusShown(live, "Reading lamp")));
        }
    }

    /** The status text of the living room's row of this device. */
    private static String statusShown(Home on, String title) {
        // Looks in room 4 only: the row is found by its title view, and its status is the text of
        // deviceItemText.
        View list = on.room(LIVING_ROOM).getView().findViewById(R.id.list);
        return text(shownRow(inner(list), R.id.deviceItemTitle, title), R.id.deviceItemText);
    }
}
