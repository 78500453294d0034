/*
 * Tests a climate zone's weekly time-profile page. Slots are edited in a demo home, and change and
 * copy requests go to a local hub in a live home. Each test opens the bedroom zone through
 * openBedroomZone, which records the home so teardown can close it. Slot views are read from the
 * first day's CalendarView inside the page's pager. stored() rereads the zone's profiles from the
 * app's data as "HH:mm title" strings. The dialog helpers act on the newest open list dialog,
 * since the copy flow replaces one dialog with the next.
 */
package com.zalvinia.sarah.climate;

import static com.zalvinia.sarah.climate.ClimateZonesTest.BEDROOM_ZONE;
import static com.zalvinia.sarah.testing.Home.drag;
import static com.zalvinia.sarah.testing.Home.idle;
import static com.zalvinia.sarah.testing.Home.inner;
import static com.zalvinia.sarah.testing.Home.shownRow;
import static com.zalvinia.sarah.testing.Home.tap;
import static com.zalvinia.sarah.testing.Home.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.TimeProfile;
import com.zalvinia.sarah.dialogs.ListDialogFragment;
import com.zalvinia.sarah.fragments.ClimateTimeProfilesFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.testing.Home;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.CalendarView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 41-42: a zone's weekly time profiles (Monday is day 0): edited in demo mode, copied through the hub. */
@RunWith(RobolectricTestRunner.class)
public class ClimateTimeProfilesTest {

    private Home home;
    private MainActivity main;

    @After
    public void leave() {
        // home stays null when a test fails before opening one.
        if (home != null) {
            home.close();
        }
    }

    /** Opens the bedroom zone from the zone list of the climate service and returns its details screen. */
    private SarahFragment openBedroomZone(Home opened) {
        // The home is recorded before navigating, so a failure while opening still gets it closed.
        home = opened;
        main = home.main;
        ClimateZonesTest.openClimate(main);
        return ClimateZonesTest.openBedroomZone(main);
    }

    private static ClimateTimeProfilesFragment timeProfiles(SarahFragment details) {
        // Returns the first time-profile fragment among the details screen's children, whatever
        // its page position.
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
            // Only children holding a plus button count as slots; other children of the calendar
            // are skipped.
            if (day.getChildAt(i).findViewById(R.id.plus) != null) {
                slots.add(day.getChildAt(i));
            }
        }
        return slots;
    }

    /** The stored profiles of the bedroom zone on a day, as "HH:mm title". */
    private static List<String> stored(int day) {
        return stored(BEDROOM_ZONE, day);
    }

    private static List<String> stored(int zone, int day) {
        // Invalidating first makes edits just sent visible instead of a cached list.
        Utils.data().invalidate();
        List<String> profiles = new ArrayList<>();
        for (TimeProfile profile : Utils.data().getDevice(zone).getTimeProfiles()) {
            if (profile.getDayOfWeek() == day) {
                // Only the first five characters of the start time, hour and minute, are kept.
                profiles.add(profile.getTimeFrom().substring(0, 5) + " " + profile.getTitle());
            }
        }
        return profiles;
    }

    /** Job 41 (demo): add a slot, move a slot's start by dragging, delete a slot. */
    @Test
    public void slotsAreAddedMovedAndDeleted() {
        SarahFragment details = openBedroomZone(DemoHome.start());
        View page = timeProfiles(details).getView();
        ViewGroup pager = page.findViewById(R.id.pager);
        // The pager's first child is the first day's scroll view, and its first child is that
        // day's calendar.
        ViewGroup scroll = (ViewGroup) pager.getChildAt(0);
        CalendarView monday = (CalendarView) scroll.getChildAt(0);
        assertEquals(5, slots(monday).size());
        assertEquals(View.GONE, page.findViewById(R.id.timeProfileInactive).getVisibility());

        // The comfort slot 06:00-08:30 is split: a new slot takes its first 75 minutes.
        tap(slots(monday).get(1), R.id.plus);
        idle(1000);
        assertEquals("[00:00 Night, 06:00 " + main.getString(R.string.CLIMATE_NEW_TITLE)
                + ", 07:15 Comfort, 08:30 Eco, 17:00 Comfort, 22:00 Night]", stored(0).toString());
        // Tuesday keeps its five entries, so the split touched only Monday.
        assertEquals(5, stored(1).size());
        assertEquals(6, slots(monday).size());

        // The eco slot's handle (on its start, rounded to 08:00) is dragged down one hour.
        View eco = slots(monday).get(3);
        View handle = eco.findViewById(R.id.drag);
        // The handle's centre is the slot's offset plus the handle's offset within the slot plus
        // half its size.
        int x = eco.getLeft() + handle.getLeft() + handle.getWidth() / 2;
        int y = eco.getTop() + handle.getTop() + handle.getHeight() / 2;
        // Pixels per hour of the eco slot, which spans 08:30 to 17:00, 510 minutes; a slot 1020 px
        // tall gives 1020 × 60 / 510 = 120 px.
        int hour = eco.getHeight() * 60 / (17 * 60 - 8 * 60 - 30);
        // The drag moves the handle straight down by one hour's height in a single step.
        drag(scroll, x, y, x, y + hour, 1);
        idle(1000);
        assertTrue(stored(0).toString(), stored(0).contains("09:00 Eco"));

        // The new slot is deleted through its menu.
        slots(monday).get(1).findViewById(R.id.icon_three_dots).performClick();
        // The delete option is tapped on the details view, where the menu opened by the three dots
        // appears.
        tap(details.getView(), R.id.deleteOption);
        idle(1000);
        // The removed slot's time is not given back to Comfort, which keeps its 07:15 start.
        assertEquals("[00:00 Night, 07:15 Comfort, 09:00 Eco, 17:00 Comfort, 22:00 Night]", stored(0).toString());
        assertEquals(5, slots(monday).size());
        // Tuesday is unchanged by all of Monday's edits.
        assertEquals("[00:00 Night, 06:00 Comfort, 08:30 Eco, 17:00 Comfort, 22:00 Night]", stored(1).toString());
    }

    /** A change the hub never answers ends the wait after 15 s with the timeout message. */
    @Test
    public void anUnansweredChangeEndsInATimeoutMessage() throws Exception {
        LiveHome live = LiveHome.open();
        // The handler returns null, so every set request on the bedroom zone's path goes
        // unanswered.
        live.hub.answer("set", "device/" + BEDROOM_ZONE, request -> null);
        SarahFragment details = openBedroomZone(live);
        ViewGroup scroll = (ViewGroup) ((ViewGroup) timeProfiles(details).getView().findViewById(R.id.pager)).getChildAt(0);
        slots((CalendarView) scroll.getChildAt(0)).get(1).findViewById(R.id.plus).performClick();
        // Waits up to five seconds for the request to reach the hub, so the app's wait has begun
        // before the clock is advanced.
        assertNotNull(live.hub.awaitRequest("set", "device/" + BEDROOM_ZONE, 5000));
        assertTrue(main.isWaiting());
        // After 14 s of idling the wait is still on; the next second passes the 15 s limit and
        // ends it.
        idle(14000);
        assertTrue(main.isWaiting());
        idle(1000);
        assertFalse(main.isWaiting());
        // The timeout text is read from the most recently shown dialog.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.GENERAL_REQUEST_TIMEOUT), message.getText().toString());
    }

    /** Job 42 (live): Monday of the bedroom zone is copied to Saturday of the living room zone. */
    @Test
    public void aDayIsCopiedToOtherDaysAndZones() throws Exception {
        LiveHome live = LiveHome.open();
        // Zone 25's Saturday holds three profiles before the copy, which fixes the starting state
        // the final check departs from.
        assertEquals(3, stored(25, 5).size());
        SarahFragment details = openBedroomZone(live);
        ((ViewPager) details.getView().findViewById(R.id.pager)).setCurrentItem(1);
        idle(1000);
        View threeDots = details.getView().findViewById(R.id.navBarThreeDots);
        assertEquals(View.VISIBLE, threeDots.getVisibility());
        threeDots.performClick();
        tap(details.getView(), R.id.copySelectedDayToOption);
        idle(1000);

        // Continue and OK stay off until something is ticked.
        assertFalse(okEnabled(details));
        check(details, "Living room zone");
        assertTrue(okEnabled(details));
        // Confirming the zone list opens the day list, whose OK starts disabled again.
        dialogButton(details, R.id.btnOk);
        assertFalse(okEnabled(details));
        check(details, "Saturday");
        dialogButton(details, R.id.btnOk);

        Message request = live.hub.awaitRequest("set", "device/" + BEDROOM_ZONE, 5000);
        assertNotNull(request);
        JsonObject copy = live.hub.data(request).getAsJsonObject("time_profiles_copy");
        // Monday is day 0 and Saturday day 5, so the copy goes from 0 to [5] for zone [25].
        assertEquals(0, copy.get("source_day").getAsInt());
        assertEquals("[5]", copy.get("target_day").toString());
        assertEquals("[25]", copy.get("target_climate_zones").toString());
        // The reread data changes only after the hub has answered, so the check polls.
        idleUntil(() -> stored(25, 5).equals(stored(0))); // the hub's answer: Saturday now runs as Monday
    }

    private static ListDialogFragment dialog(SarahFragment details) {
        // Idling first commits pending dialog transactions before the children are scanned.
        idle();
        ListDialogFragment dialog = null;
        for (Fragment f : details.getChildFragmentManager().getFragments()) {
            // The loop keeps the last added dialog not being removed, so once a step replaces a
            // dialog the newer one is used.
            if (f instanceof ListDialogFragment && f.isAdded() && !f.isRemoving()) {
                dialog = (ListDialogFragment) f;
            }
        }
        assertNotNull(dialog);
        return dialog;
    }

    /** Ticks the row with this label in the open list dialog. */
    private static void check(SarahFragment details, String label) {
        // The row is matched by its label among the list's shown children, and its checkbox is
        // clicked.
        shownRow(inner(dialog(details).getListView()), R.id.label, label).findViewById(R.id.checkbox).performClick();
    }

    private static boolean okEnabled(SarahFragment details) {
        return dialog(details).getView().findViewById(R.id.btnOk).isEnabled();
    }

    private static void dialogButton(SarahFragment details, int id) {
        // Each button tap is followed by a second of idling so the next dialog or request is in
        // place.
        tap(dialog(details).getView(), id);
        idle(1000);
    }
}
