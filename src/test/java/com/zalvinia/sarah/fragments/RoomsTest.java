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
        assertEquals("On", statusShown("Ceiling light"));
        assertEquals("100 %", statusShown("Window blind"));

        View allOff = home.room(LIVING_ROOM).getView().findViewById(R.id.buttonOff);
        allOff.performClick();
        assertTrue("the button shows the run", allOff.isSelected());
        idle(1000);

        assertFalse("run_result ends the run", allOff.isSelected());
        assertEquals("false", stored(CEILING_LIGHT, 1));
        assertEquals("Off", statusShown("Ceiling light"));
    }

    /** The status text of the living room's row of this device. */
    private String statusShown(String title) {
        View list = home.room(LIVING_ROOM).getView().findViewById(R.id.list);
        return text(shownRow(inner(list), R.id.deviceItemTitle, title), R.id.deviceItemText);
    }
}
