package com.zalvinia.sarah.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Job 22, the rooms list of the demo home: the ground floor opens on the living room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-port")
public class RoomsTest {

    private static final int LIVING_ROOM = 4;
    private static final int CEILING_LIGHT = 10;

    private MainActivity activity;
    private RoomsInternalFragment page;
    private View room;

    @Before
    public void openRooms() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        Sarah.getInstance().loadDemoData(context, "en");
        Utils.data().invalidate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnNavRooms).performClick();
        ShadowLooper.idleMainLooper();
        showLivingRoom();
    }

    @After
    public void leave() {
        ShadowLooper.idleMainLooper();
        Settings.getInstance().setLastFloorId(0);
        Settings.getInstance().setLastRoomId(0);
        Utils.data().setDemoMode(false);
    }

    @Test
    public void theRoomListsItsDevicesAndAllOffSwitchesThemOff() {
        TextView floorTitle = (TextView) activity.getCurrentFragment().getView().findViewById(R.id.floorTitle);
        assertEquals("Ground floor", floorTitle.getText().toString());
        assertEquals("On", statusShown("Ceiling light"));
        assertEquals("100 %", statusShown("Window blind"));

        View allOff = room.findViewById(R.id.buttonOff);
        allOff.performClick();
        assertTrue("the button shows the run", allOff.isSelected());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse("run_result ends the run", allOff.isSelected());
        assertEquals("false", lightOnOff());
        showLivingRoom();
        assertEquals("Off", statusShown("Ceiling light"));
    }

    @Test
    public void aDeviceRowOpensTheDeviceDialog() {
        View row = row("Ceiling light");
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();

        assertNotNull(page.getChildFragmentManager().findFragmentByTag(String.valueOf(CEILING_LIGHT)));
    }

    private void showLivingRoom() {
        for (Fragment f : activity.getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof RoomsInternalFragment && ((RoomsInternalFragment) f).getRoomId() == LIVING_ROOM && f.getView() != null) {
                page = (RoomsInternalFragment) f;
                room = f.getView();
                return;
            }
        }
        throw new AssertionError("no page for the living room");
    }

    /** The list row (a child of the room's list) whose device title is this one. */
    private View row(String title) {
        ViewGroup list = (ViewGroup) ((ViewGroup) room.findViewById(R.id.list)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.deviceItemTitle);
            if (t != null && title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private String statusShown(String title) {
        return ((TextView) row(title).findViewById(R.id.deviceItemText)).getText().toString();
    }

    private String lightOnOff() {
        for (Status status : Utils.data().getDevice(CEILING_LIGHT).getStatus()) {
            if (status.getAttribute() == 1) {
                return status.getValue();
            }
        }
        return null;
    }
}
