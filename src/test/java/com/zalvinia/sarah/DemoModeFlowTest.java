/*
 * Robolectric tests that run demo mode through the real activities. The first test starts from the
 * login screen's demo buttons, waits until the demo home starts MainActivity, and checks that each
 * bottom tab shows its demo texts. It then leaves demo mode and checks that the login screen comes
 * back. The second test loads the demo home directly, stores favorites as the start view, and
 * checks that tapping the already open tab pops pushed screens back to the tab's root fragment.
 * Both use DemoHome to start activities, idle and collect texts, and the @After close().
 */
package com.zalvinia.sarah;

import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.shownTexts;
import static com.zalvinia.sarah.testing.DemoHome.tapAgain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.fragments.DashboardFragment;
import com.zalvinia.sarah.fragments.FavoritesFragment;
import com.zalvinia.sarah.fragments.MenuFragment;
import com.zalvinia.sarah.fragments.RoomsFragment;
import com.zalvinia.sarah.fragments.ScenesFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Demo mode as a user runs it, from the app's start to leaving it (jobs 4 and 13). The window is
 * tall, so every demo item of a screen is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class DemoModeFlowTest {

    /**
     * Start view id the second test stores in Settings so MainActivity opens on the favorites tab.
     */
    private static final int START_VIEW_FAVORITES = 13425314;

    private DemoHome home = new DemoHome();

    @After
    public void leaveDemoMode() {
        home.close();
    }

    @Test
    public void demoFromLoginThroughAllTabsAndBack() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Before the demo button is pressed, the welcome panel shows and the demo panel is hidden.
        assertEquals(View.VISIBLE, login.findViewById(R.id.welcome).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.demo).getVisibility());

        login.findViewById(R.id.btnDemoMode).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.welcome).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.demo).getVisibility());

        // Start waits (polling every 500 ms) until the demo home is loaded in the background.
        login.findViewById(R.id.btnStartDemoMode).performClick();
        Intent next = null;
        // Each round sleeps 50 ms of real time so the background load can progress, then idles the
        // looper so posted work runs. It stops after 100 rounds or as soon as an activity start is
        // recorded.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            idle(500);
            next = Shadows.shadowOf(login).getNextStartedActivity();
        }
        assertNotNull("demo mode never started", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The demo data is now the app's data: the demo flag is set and area 4 exists.
        assertTrue(Utils.data().isDemoMode());
        assertEquals("Living room", Utils.data().getArea(4).getTitle());
        // The login screen finishes itself when it hands over to MainActivity.
        assertTrue(login.isFinishing());

        // Started with the recorded intent, so MainActivity receives what LoginActivity sent.
        MainActivity activity = home.start(MainActivity.class, next);
        // The demo answers the start's database request, which ends the loading bar.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingBar).getVisibility());

        assertTrue(activity.getCurrentFragment() instanceof DashboardFragment);
        assertShows(activity, "Presence simulation is running", "Home status", "Lights are on", "Outside",
                "Living room", "Security", "Entrance camera", "Consumption now", "Top devices", "Circuits");

        // Each tab is checked through the fragment that is current after the tap, with its texts
        // collected from that fragment's view.
        tapAgain(activity.findViewById(R.id.btnNavFavorites));
        assertTrue(activity.getCurrentFragment() instanceof FavoritesFragment);
        assertShows(activity, "Evening lights", "Evening", "Ceiling light", "Living room zone", "Window blind",
                "Living room speaker");

        tapAgain(activity.findViewById(R.id.btnNavRooms));
        assertTrue(activity.getCurrentFragment() instanceof RoomsFragment);
        assertShows(activity, "Ground floor", "Living room", "Kitchen", "Hallway", "Ceiling light", "Reading lamp",
                "Window blind", "Thermostat");

        tapAgain(activity.findViewById(R.id.btnNavScenes));
        assertTrue(activity.getCurrentFragment() instanceof ScenesFragment);
        assertShows(activity, "Good morning", "Evening", "Leave home");

        tapAgain(activity.findViewById(R.id.btnNavMenu));
        assertTrue(activity.getCurrentFragment() instanceof MenuFragment);
        assertShows(activity, "Climate", "Weather", "Security", "Surveillance", "Views", "Language", "demo@example.com");

        // The menu screen's view holds both the demo indicator and the exit button.
        View currentScreen = activity.getCurrentFragment().getView();
        assertEquals(View.VISIBLE, currentScreen.findViewById(R.id.demoModeIndicator).getVisibility());
        currentScreen.findViewById(R.id.btnDeactivateDemoMode).performClick();
        // Leaving demo mode clears the flag, finishes MainActivity and starts LoginActivity.
        assertFalse(Utils.data().isDemoMode());
        assertTrue(activity.isFinishing());
        Intent back = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());

        // Created only: resuming would start loading the demo home again in the background.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).create().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.welcome).getVisibility());
    }

    @Test
    public void savedStartViewOpensAndTappingTheOpenTabReturnsToItsRoot() throws Exception {
        home = DemoHome.load();
        // Set before the start so MainActivity reads it when it chooses its first tab.
        Settings.getInstance().setStartViewId(START_VIEW_FAVORITES);

        MainActivity activity = home.start(MainActivity.class, null);
        FavoritesFragment favorites = (FavoritesFragment) activity.getCurrentFragment();
        // The favorites button is selected because the stored start view was applied.
        assertTrue(activity.findViewById(R.id.btnNavFavorites).isSelected());

        // A screen pushed on the Menu tab (its Climate service), then a tap on the open tab.
        tapAgain(activity.findViewById(R.id.btnNavMenu));
        MenuFragment menu = (MenuFragment) activity.getCurrentFragment();
        // Pushes the climate service screen on top of the menu, so the current fragment is no
        // longer the menu.
        activity.openService(Utils.data().getService("climate"));
        // Lets the pending fragment transaction run before the check.
        idle();
        assertFalse(activity.getCurrentFragment() instanceof MenuFragment);

        tapAgain(activity.findViewById(R.id.btnNavMenu));
        // The tap on the open tab returns the same menu instance, not a new one.
        assertEquals(menu, activity.getCurrentFragment());
        tapAgain(activity.findViewById(R.id.btnNavFavorites));
        // Switching back restores the favorites instance created at the start.
        assertEquals(favorites, activity.getCurrentFragment());
        Settings.getInstance().setStartViewId(13425313);
    }

    private static void assertShows(MainActivity activity, String... texts) {
        // Collects the texts once per call from the current fragment's view; a failure message
        // lists everything that was shown.
        List<String> shown = shownTexts(activity.getCurrentFragment().getView());
        for (String text : texts) {
            assertTrue(text + " not shown in " + shown, shown.contains(text));
        }
    }
}
