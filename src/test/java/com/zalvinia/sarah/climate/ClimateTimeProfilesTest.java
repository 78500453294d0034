package com.zalvinia.sarah.climate;

import static com.zalvinia.sarah.climate.ClimateZonesTest.BEDROOM_ZONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.TimeProfile;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.dialogs.ListDialogFragment;
import com.zalvinia.sarah.fragments.ClimateTimeProfilesFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.security.HubHome;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.CalendarView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 41-42: a zone's weekly time profiles (Monday is day 0): edited in demo mode, copied through the hub. */
@RunWith(RobolectricTestRunner.class)
public class ClimateTimeProfilesTest {

    private MainActivity main;
    private HubHome home;

    @After
    public void leave() {
        if (home != null) {
            home.close();
        } else {
            Sarah.getInstance().removeListener(main);
            ShadowLooper.idleMainLooper();
            Utils.data().setDemoMode(false);
        }
    }

    /** Opens the bedroom zone from the zone list and returns its details screen. */
    private SarahFragment openBedroomZone() {
        if (home == null) {
            main = ClimateZonesTest.openClimate();
        } else {
            main = home.main;
            main.openService(Utils.data().getService("climate"));
            ShadowLooper.idleMainLooper();
        }
        StickyListHeadersListView zones = main.getCurrentFragment().getView().findViewById(R.id.listView);
        ClimateZonesTest.clickRow(zones, 0);
        ShadowLooper.idleMainLooper();
        return main.getCurrentFragment();
    }

    private static ClimateTimeProfilesFragment timeProfiles(SarahFragment details) {
        for (Fragment f : details.getChildFragmentManager().getFragments()) {
            if (f instanceof ClimateTimeProfilesFragment) {
                return (ClimateTimeProfilesFragment) f;
            }
        }
        throw new AssertionError("no time profiles page");
    }

    /** The slot views of the calendar, top to bottom. */
    private static List<View> slots(CalendarView day) {
        List<View> slots = new ArrayList<>();
        for (int i = 0; i < day.getChildCount(); i++) {
            if (day.getChildAt(i).findViewById(R.id.plus) != null) {
                slots.add(day.getChildAt(i));
            }
        }
        return slots;
    }

    /** The stored profiles of the bedroom zone on a day, as "HH:mm title". */
    private static List<String> stored(int day) {
        Utils.data().invalidate();
        List<String> profiles = new ArrayList<>();
        for (TimeProfile profile : Utils.data().getDevice(BEDROOM_ZONE).getTimeProfiles()) {
            if (profile.getDayOfWeek() == day) {
                profiles.add(profile.getTimeFrom().substring(0, 5) + " " + profile.getTitle());
            }
        }
        return profiles;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Job 41 (demo): add a slot, move a slot's start by dragging, delete a slot. */
    @Test
    public void slotsAreAddedMovedAndDeleted() {
        SarahFragment details = openBedroomZone();
        View page = timeProfiles(details).getView();
        ViewGroup pager = page.findViewById(R.id.pager);
        ViewGroup scroll = (ViewGroup) pager.getChildAt(0);
        CalendarView monday = (CalendarView) scroll.getChildAt(0);
        assertEquals(5, slots(monday).size());
        assertEquals(View.GONE, page.findViewById(R.id.timeProfileInactive).getVisibility());

        // The comfort slot 06:00-08:30 is split: a new slot takes its first 75 minutes.
        slots(monday).get(1).findViewById(R.id.plus).performClick();
        idle();
        assertEquals("[00:00 Night, 06:00 " + main.getString(R.string.CLIMATE_NEW_TITLE)
                + ", 07:15 Comfort, 08:30 Eco, 17:00 Comfort, 22:00 Night]", stored(0).toString());
        assertEquals(5, stored(1).size());
        assertEquals(6, slots(monday).size());

        // The eco slot's handle (on its start, rounded to 08:00) is dragged down one hour.
        View eco = slots(monday).get(3);
        View handle = eco.findViewById(R.id.drag);
        int x = eco.getLeft() + handle.getLeft() + handle.getWidth() / 2;
        int y = eco.getTop() + handle.getTop() + handle.getHeight() / 2;
        int hour = eco.getHeight() * 60 / (17 * 60 - 8 * 60 - 30);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + hour, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + hour, 0));
        idle();
        assertTrue(stored(0).toString(), stored(0).contains("09:00 Eco"));

        // The new slot is deleted through its menu.
        slots(monday).get(1).findViewById(R.id.icon_three_dots).performClick();
        details.getView().findViewById(R.id.deleteOption).performClick();
        idle();
        assertEquals("[00:00 Night, 07:15 Comfort, 09:00 Eco, 17:00 Comfort, 22:00 Night]", stored(0).toString());
        assertEquals(5, slots(monday).size());
        assertEquals("[00:00 Night, 06:00 Comfort, 08:30 Eco, 17:00 Comfort, 22:00 Night]", stored(1).toString());
    }

    /** A change the hub never answers ends the wait after 15 s with the timeout message. */
    @Test
    public void anUnansweredChangeEndsInATimeoutMessage() throws Exception {
        home = HubHome.open();
        SarahFragment details = openBedroomZone();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) timeProfiles(details).getView().findViewById(R.id.pager)).getChildAt(0);
        slots((CalendarView) scroll.getChildAt(0)).get(1).findViewById(R.id.plus).performClick();
        assertNotNull(home.hub.awaitRequest("set", "device/" + BEDROOM_ZONE, 5000));
        assertTrue(main.isWaiting());
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertTrue(main.isWaiting());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(main.isWaiting());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.GENERAL_REQUEST_TIMEOUT), message.getText().toString());
    }

    /** Job 42 (live): Monday of the bedroom zone is copied to Wednesday of the living room zone. */
    @Test
    public void aDayIsCopiedToOtherDaysAndZones() throws Exception {
        home = HubHome.open();
        home.hub.answer("set", "device/" + BEDROOM_ZONE, r -> LocalHub.reply(r, "get_status_response", new Updates()));
        SarahFragment details = openBedroomZone();
        ViewGroup tabs = details.getView().findViewById(R.id.pager);
        ((android.support.v4.view.ViewPager) tabs).setCurrentItem(1);
        idle();
        View threeDots = details.getView().findViewById(R.id.navBarThreeDots);
        assertEquals(View.VISIBLE, threeDots.getVisibility());
        threeDots.performClick();
        details.getView().findViewById(R.id.copySelectedDayToOption).performClick();
        idle();

        check(details, "Living room zone");
        dialogButton(details, R.id.btnOk);
        check(details, "Wednesday");
        dialogButton(details, R.id.btnOk);

        Message request = home.hub.awaitRequest("set", "device/" + BEDROOM_ZONE, 5000);
        assertNotNull(request);
        JsonObject copy = home.hub.data(request).getAsJsonObject("time_profiles_copy");
        assertEquals(0, copy.get("source_day").getAsInt());
        assertEquals("[2]", copy.get("target_day").toString());
        assertEquals("[25]", copy.get("target_climate_zones").toString());
    }

    private static ListDialogFragment dialog(SarahFragment details) {
        ShadowLooper.idleMainLooper();
        ListDialogFragment dialog = null;
        for (Fragment f : details.getChildFragmentManager().getFragments()) {
            if (f instanceof ListDialogFragment && f.isAdded() && !f.isRemoving()) {
                dialog = (ListDialogFragment) f;
            }
        }
        assertNotNull(dialog);
        return dialog;
    }

    /** Ticks the row with this label in the open list dialog. */
    private static void check(SarahFragment details, String label) {
        ViewGroup rows = (ViewGroup) dialog(details).getListView().getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.label);
            if (text != null && label.equals(text.getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.checkbox).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void dialogButton(SarahFragment details, int id) {
        dialog(details).getView().findViewById(id).performClick();
        idle();
    }
}
