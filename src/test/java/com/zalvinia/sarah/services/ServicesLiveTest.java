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

import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.data.EventStatusResponse;
import com.zalvinia.sarah.data.GetResponse;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.fragments.ActivitySimulationFragment;
import com.zalvinia.sarah.fragments.ActivitySimulationSettingsFragment;
import com.zalvinia.sarah.fragments.ActivitySimulationSettingsListFragment;
import com.zalvinia.sarah.fragments.MenuFragment;
import com.zalvinia.sarah.fragments.RemoteAccessFragment;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.testing.LocalHub;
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

    private static final int SIMULATION = 7;
    private static final int REMOTE_ACCESS = 8;

    private LiveHome home;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        home = LiveHome.open();
        main = home.main;
    }

    @After
    public void close() {
        main.popToRoot(false);
        home.close();
    }

    /** Job 62. */
    @Test
    public void simulationListsItsEventsAndIsStoppedFromItsScreen() throws Exception {
        home.hub.answer("get", "event", request -> LocalHub.reply(request, "get_response", events(
                "{'id':4,'type':'service.activitysimulation.event','title':'Bedside light switched on','service':7}",
                "{'id':3,'type':'service.activitysimulation.started','title':'Presence simulation started','service':7}")));
        tapMenuRow(main, "Presence simulation");
        View screen = main.getCurrentFragment().getView();
        assertTrue(main.getCurrentFragment() instanceof ActivitySimulationFragment);
        Message asked = home.hub.awaitRequest("get", "event", 5000);
        assertNotNull(asked);
        assertEquals(SIMULATION, home.hub.data(asked).getAsJsonArray("services").get(0).getAsInt());
        StickyListHeadersListView list = screen.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertTrue(rowWith(list, "Bedside light switched on") >= 0);
        TextView state = screen.findViewById(R.id.statusValue);
        assertEquals("active", state.getText().toString());

        tap(screen, R.id.btnPlay);
        assertEquals("stopping", home.sentStatus(SIMULATION).get("service.activitysimulation.state").getAsString());
        home.push(SIMULATION, json("{'service.activitysimulation.state':'stopped'}"));
        idleUntil(() -> "stopped".equals(state.getText().toString()));
    }

    /** Job 63. */
    @Test
    public void aRoomTickedInTheSimulationSettingsIsSentAndShownIncluded() throws Exception {
        StickyListHeadersListView rooms = openRoomSettings();
        assertFalse(row(rooms, "Kitchen").findViewById(R.id.checkbox).isSelected());

        tapRow(rooms, "Kitchen");
        assertEquals("[4,7,5]", home.sentStatus(SIMULATION).get("settings_areas").toString());
        idleUntil(() -> {
            Utils.data().invalidate();
            return Utils.data().getService("activity_simulation").getStatus().getSettingsAreas().contains(5);
        });
        assertTrue(row(rooms, "Kitchen").findViewById(R.id.checkbox).isSelected());
        assertTrue(row(rooms, "Living room").findViewById(R.id.checkbox).isSelected());
    }

    /** Job 66. */
    @Test
    public void remoteAccessIsEnabledForTheChosenTimeMailedAndDisabled() throws Exception {
        home.hub.answer("set", "service/" + REMOTE_ACCESS, request -> {
            JsonObject status = home.hub.data(request).getAsJsonObject("status");
            if ("active".equals(status.get("state").getAsString())) {
                status.addProperty("remote_password", "s3cret");
                status.addProperty("active_started", "2030-01-01T10:00:00+00:00");
                status.addProperty("active_until", "2030-01-02T10:00:00+00:00");
            }
            return home.reply(request, status);
        });
        tapMenuRow(main, "Remote access");
        RemoteAccessFragment screen = (RemoteAccessFragment) main.getCurrentFragment();
        StickyListHeadersListView list = screen.getView().findViewById(R.id.list);
        assertEquals(View.VISIBLE, row(list, "1 hour").findViewById(R.id.tick).getVisibility());
        tapRow(list, "1 day");
        assertEquals(View.VISIBLE, row(list, "1 day").findViewById(R.id.tick).getVisibility());
        assertEquals(View.GONE, row(list, "1 hour").findViewById(R.id.tick).getVisibility());

        tapRowView(list, R.id.btnEnableRemoteAccess);
        assertEquals(86400, home.sentStatus(REMOTE_ACCESS).get("active_duration").getAsInt());
        idleUntil(() -> list.getAdapter().getCount() == 1);
        View active = rowWithView(list, R.id.btnDisableRemoteAccess);
        assertEquals("s3cret", text(active, R.id.passwordValue));
        assertEquals("demo", text(active, R.id.loginValue));
        assertEquals("1 day", text(active, R.id.durationValue));
        assertTrue(text(screen.getView(), R.id.navBarTitle).startsWith("Time left: "));

        tap(active, R.id.btnSendEmail);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().contains("Password%3A%20s3cret"));

        tap(active, R.id.btnDisableRemoteAccess);
        assertEquals("inactive", home.sentStatus(REMOTE_ACCESS).get("state").getAsString());
        idleUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Remote access", text(screen.getView(), R.id.navBarTitle));
    }

    // --- rules ---

    @Test
    public void theMenuBadgeShowsTheErrorCountTheHubReports() throws Exception {
        home.hub.answer("status", "event", request -> LocalHub.reply(request, "status_response",
                Utils.gson().fromJson("{'count_error':3}", EventStatusResponse.class)));
        tap(main.findViewById(R.id.btnNavMenu));
        assertNotNull(home.hub.awaitRequest("status", "event", 5000));
        StickyListHeadersListView menu = ((MenuFragment) main.getRootFragment(MainActivity.TAB_MENU))
                .getView().findViewById(R.id.list);
        String history = main.getString(R.string.MENU_CELL_HISTORY);
        idleUntil(() -> row(menu, history).findViewById(R.id.label_notifications).getVisibility() == View.VISIBLE);
        assertEquals("3", text(row(menu, history), R.id.label_notifications));
    }

    @Test
    public void aRoomTheHubRefusesToAddIsNotShownIncluded() throws Exception {
        home.hub.answer("set", "service/" + SIMULATION, request -> LiveHome.error(request, "not allowed"));
        StickyListHeadersListView rooms = openRoomSettings();
        tapRow(rooms, "Kitchen");
        home.sentStatus(SIMULATION);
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

    private static JsonObject json(String text) {
        return Utils.gson().fromJson(text, JsonObject.class);
    }

    /** A get_response with these events, each created now. */
    private static GetResponse events(String... events) {
        JsonObject response = json("{'events':[]}");
        for (String event : events) {
            JsonObject e = json(event);
            e.add("created_at", LiveHome.now());
            response.getAsJsonArray("events").add(e);
        }
        return Utils.gson().fromJson(response, GetResponse.class);
    }
}
