/*
 * Drives the app against a live hub, through the menu's presence simulation, room settings, remote
 * access and history badge, and checks both the requests the app sends and how the screens follow
 * the hub's answers. Each test opens a fresh LiveHome before it runs and closes it after. Screens
 * are reached by tapping, as a user would. Most checks first wait for a request through home.hub
 * or home.sentStatus and then idle until the view shows the answer, so the order of tap, wait and
 * assert matters. The room helper finds the rooms tab by its Kitchen row, not by its position.
 */
package com.zalvinia.sarah.services;

import static com.zalvinia.sarah.testing.LiveHome.idleUntil;
import static com.zalvinia.sarah.testing.LiveHome.row;
import static com.zalvinia.sarah.testing.LiveHome.rowWith;
import static com.zalvinia.sarah.testing.LiveHome.rowWithView;
import static com.zalvinia.sarah.testing.LiveHome.tap;
import static com.zalvinia.sarah.testing.LiveHome.tapMenuRow;
import static com.zalvinia.sarah.testing.LiveHome.tapRow;
import static com.zalvinia.sarah.testing.LiveHome.tapRowView;
import static com.zalvinia.sarah.testing.LiveHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.fragments.ActivitySimulationFragment;
import com.zalvinia.sarah.fragments.ActivitySimulationSettingsFragment;
import com.zalvinia.sarah.fragments.ActivitySimulationSettingsListFragment;
import com.zalvinia.sarah.fragments.MenuFragment;
import com.zalvinia.sarah.fragments.RemoteAccessFragment;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Jobs 62, 63 and 66, which demo mode blocks (presence simulation and remote access), and rules of the
 * Menu's services that need a hub's answers (the unread-errors badge of job 67, a refused setting).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesLiveTest {

    /**
     * Service ids used two ways: as the value expected in an event request's "services" array, and
     * as the key for home.sentStatus, which returns the status the app sent for that service.
     */
    private static final int SIMULATION = 7;
    private static final int REMOTE_ACCESS = 8;

    /**
     * Set anew for every test by logIn; main is the home's activity and is used for all taps and
     * fragment lookups.
     */
    private LiveHome home;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        home = LiveHome.open();
        main = home.main;
    }

    /**
     * Navigation is popped back to the root while the activity is still open, and only then is the
     * home closed.
     */
    @After
    public void close() {
        main.popToRoot(false);
        home.close();
    }

    /** Job 62. */
    @Test
    public void simulationListsItsEventsAndIsStoppedFromItsScreen() throws Exception {
        tapMenuRow(main, "Presence simulation");
        View screen = main.getCurrentFragment().getView();
        assertTrue(main.getCurrentFragment() instanceof ActivitySimulationFragment);
        // Waits up to 5000 ms for a "get" on "event". It returns null if none came, so the next
        // line turns a silent timeout into a failure.
        Message asked = home.hub.awaitRequest("get", "event", 5000);
        assertNotNull(asked);
        // The first entry of the request's "services" array must be the simulation id, so only
        // that service's events are asked for.
        assertEquals(SIMULATION, home.hub.data(asked).getAsJsonArray("services").get(0).getAsInt());
        StickyListHeadersListView list = screen.findViewById(R.id.list);
        // The list fills only after the hub answers the event request; here that is two events.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertTrue(rowWith(list, "Bedside light switched on") >= 0);
        TextView state = screen.findViewById(R.id.statusValue);
        assertEquals("active", state.getText().toString());

        tap(screen, R.id.btnPlay);
        // The tap only sends "stopping"; the label does not change until the hub reports the new
        // state, which is why the next line waits.
        assertEquals("stopping", home.sentStatus(SIMULATION).get("service.activitysimulation.state").getAsString());
        idleUntil(() -> "stopped".equals(state.getText().toString())); // the hub has stopped it

        tap(screen, R.id.btnPlay);
        // The same button now sends "starting", because the screen is showing "stopped".
        assertEquals("starting", home.sentStatus(SIMULATION).get("service.activitysimulation.state").getAsString());
        idleUntil(() -> "active".equals(state.getText().toString()));
    }

    /** Job 63. */
    @Test
    public void aRoomTickedInTheSimulationSettingsIsSentAndShownIncluded() throws Exception {
        StickyListHeadersListView rooms = openRoomSettings();
        // A room counts as included when its row's checkbox view is selected.
        assertFalse(row(rooms, "Kitchen").findViewById(R.id.checkbox).isSelected());

        tapRow(rooms, "Kitchen");
        // Compared as JSON text, so both the order of the ids and the formatting must match: the
        // areas already included, then the Kitchen's id 5 appended at the end.
        assertEquals("[4,7,5]", home.sentStatus(SIMULATION).get("settings_areas").toString());
        idleUntil(() -> row(rooms, "Kitchen").findViewById(R.id.checkbox).isSelected()); // the screen follows the hub's answer
        // Ticking one room must leave the rooms already included still ticked.
        assertTrue(row(rooms, "Living room").findViewById(R.id.checkbox).isSelected());
        Utils.data().invalidate();
        // The stored service status must list area 5 too, not just the screen.
        assertTrue(Utils.data().getService("activity_simulation").getStatus().getSettingsAreas().contains(5));
    }

    /** Job 66. */
    @Test
    public void remoteAccessIsEnabledForTheChosenTimeMailedAndDisabled() throws Exception {
        tapMenuRow(main, "Remote access");
        RemoteAccessFragment screen = (RemoteAccessFragment) main.getCurrentFragment();
        StickyListHeadersListView list = screen.getView().findViewById(R.id.list);
        // "1 hour" is ticked when the screen opens, before any choice is made.
        assertEquals(View.VISIBLE, row(list, "1 hour").findViewById(R.id.tick).getVisibility());
        tapRow(list, "1 day");
        assertEquals(View.VISIBLE, row(list, "1 day").findViewById(R.id.tick).getVisibility());
        assertEquals(View.GONE, row(list, "1 hour").findViewById(R.id.tick).getVisibility());

        tapRowView(list, R.id.btnEnableRemoteAccess);
        // Choosing "1 day" is sent as seconds: 24 × 3600 = 86400.
        assertEquals(86400, home.sentStatus(REMOTE_ACCESS).get("active_duration").getAsInt());
        // Once the hub reports access as active, the choices give way to one row holding the login
        // details and the disable button.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        View active = rowWithView(list, R.id.btnDisableRemoteAccess);
        String password = text(active, R.id.passwordValue); // made by the hub
        assertFalse(password.isEmpty());
        assertEquals("demo", text(active, R.id.loginValue));
        assertEquals("1 day", text(active, R.id.durationValue));
        // While access is active, the nav bar shows a countdown instead of the screen's title.
        assertTrue(text(screen.getView(), R.id.navBarTitle).startsWith("Time left: "));

        tap(active, R.id.btnSendEmail);
        // The started activity is a chooser, and the mail intent sits inside it under
        // EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto data is URL-encoded, so "Password: " appears as "Password%3A%20" in front of
        // the hub's password.
        assertTrue(mail.getData().toString().contains("Password%3A%20" + password));

        tap(active, R.id.btnDisableRemoteAccess);
        assertEquals("inactive", home.sentStatus(REMOTE_ACCESS).get("state").getAsString());
        // Disabling brings back the four rows of the setup list, and the title returns.
        idleUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Remote access", text(screen.getView(), R.id.navBarTitle));
    }

    // --- rules ---

    @Test
    public void theMenuBadgeShowsTheErrorCountTheHubReports() throws Exception {
        tap(main.findViewById(R.id.btnNavMenu));
        // Opening the menu makes the app ask the hub for "status" on "event". The badge depends on
        // that answer.
        assertNotNull(home.hub.awaitRequest("status", "event", 5000));
        StickyListHeadersListView menu = ((MenuFragment) main.getRootFragment(MainActivity.TAB_MENU))
                .getView().findViewById(R.id.list);
        String history = main.getString(R.string.MENU_CELL_HISTORY);
        // The badge stays hidden until the hub's count has arrived.
        idleUntil(() -> row(menu, history).findViewById(R.id.label_notifications).getVisibility() == View.VISIBLE);
        assertEquals("1", text(row(menu, history), R.id.label_notifications)); // the home's one error event
    }

    @Test
    public void aRoomTheHubRefusesToAddIsNotShownIncluded() throws Exception {
        // Registered before any tap, so the hub answers the app's set on service/7 with the error
        // "not allowed" instead of taking the change.
        home.hub.answer("set", "service/" + SIMULATION, request -> LiveHome.error(request, "not allowed"));
        StickyListHeadersListView rooms = openRoomSettings();
        tapRow(rooms, "Kitchen");
        // The returned status is not needed; the call only makes sure the set request went out
        // before the wait starts.
        home.sentStatus(SIMULATION);
        // A negative result has no change to wait for, so the test idles one second of wall-clock
        // time to let the error reply be handled before checking.
        long replied = System.currentTimeMillis() + 1000; // the error reply comes at once
        idleUntil(() -> System.currentTimeMillis() > replied);
        assertFalse(row(rooms, "Kitchen").findViewById(R.id.checkbox).isSelected());
        assertFalse(Utils.data().getService("activity_simulation").getStatus().getSettingsAreas().contains(5));
    }

    // --- helpers ---

    private StickyListHeadersListView openRoomSettings() {
        tapMenuRow(main, "Presence simulation");
        tap(main.getCurrentFragment().getView(), R.id.btnEdit);
        ActivitySimulationSettingsFragment settings = (ActivitySimulationSettingsFragment) main.getCurrentFragment();
        for (android.support.v4.app.Fragment tab : settings.getChildFragmentManager().getFragments()) {
            StickyListHeadersListView list = tab.getView().findViewById(R.id.listView);
            if (tab instanceof ActivitySimulationSettingsListFragment && rowWith(list, "Kitchen") >= 0) {
                return list;
            }
        }
        throw new AssertionError("no rooms tab");
    }
}
