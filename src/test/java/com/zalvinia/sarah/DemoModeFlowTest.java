package com.zalvinia.sarah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.fragments.DashboardFragment;
import com.zalvinia.sarah.fragments.FavoritesFragment;
import com.zalvinia.sarah.fragments.MenuFragment;
import com.zalvinia.sarah.fragments.RoomsFragment;
import com.zalvinia.sarah.fragments.ScenesFragment;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Demo mode as a user runs it, from the app's start to leaving it (jobs 4 and 13). The window is
 * tall, so every demo item of a screen is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class DemoModeFlowTest {

    private static final int START_VIEW_FAVORITES = 13425314;

    private ActivityController<MainActivity> main;

    @After
    public void leaveDemoMode() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    @Test
    public void demoFromLoginThroughAllTabsAndBack() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.welcome).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.demo).getVisibility());

        login.findViewById(R.id.btnDemoMode).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.welcome).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.demo).getVisibility());

        // Start waits (polling every 500 ms) until the demo home is loaded in the background.
        login.findViewById(R.id.btnStartDemoMode).performClick();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            next = Shadows.shadowOf(login).getNextStartedActivity();
        }
        assertNotNull("demo mode never started", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Utils.data().isDemoMode());
        assertTrue(login.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = main.get();
        // The demo answers the start's database request, which ends the loading bar.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingBar).getVisibility());

        assertTrue(activity.getCurrentFragment() instanceof DashboardFragment);
        assertShows(activity, "Presence simulation is running", "Home status", "Lights are on", "Outside",
                "Living room", "Security", "Entrance camera", "Consumption now", "Top devices", "Circuits");

        tab(activity, R.id.btnNavFavorites);
        assertTrue(activity.getCurrentFragment() instanceof FavoritesFragment);
        assertShows(activity, "Evening lights", "Evening", "Ceiling light", "Living room zone", "Window blind",
                "Living room speaker");

        tab(activity, R.id.btnNavRooms);
        assertTrue(activity.getCurrentFragment() instanceof RoomsFragment);
        assertShows(activity, "Ground floor", "Living room", "Kitchen", "Hallway", "Ceiling light", "Reading lamp",
                "Window blind", "Thermostat");

        tab(activity, R.id.btnNavScenes);
        assertTrue(activity.getCurrentFragment() instanceof ScenesFragment);
        assertShows(activity, "Good morning", "Evening", "Leave home");

        tab(activity, R.id.btnNavMenu);
        assertTrue(activity.getCurrentFragment() instanceof MenuFragment);
        assertShows(activity, "Climate", "Weather", "Security", "Surveillance", "Views", "Language", "demo@example.com");

        View currentScreen = activity.getCurrentFragment().getView();
        assertEquals(View.VISIBLE, currentScreen.findViewById(R.id.demoModeIndicator).getVisibility());
        currentScreen.findViewById(R.id.btnDeactivateDemoMode).performClick();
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
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        Settings.getInstance().setStartViewId(START_VIEW_FAVORITES);

        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = main.get();
        FavoritesFragment favorites = (FavoritesFragment) activity.getCurrentFragment();
        assertTrue(activity.findViewById(R.id.btnNavFavorites).isSelected());

        // A screen pushed on the Menu tab (its Climate service), then a tap on the open tab.
        tab(activity, R.id.btnNavMenu);
        MenuFragment menu = (MenuFragment) activity.getCurrentFragment();
        activity.openService(Utils.data().getService("climate"));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.getCurrentFragment() instanceof MenuFragment);

        tab(activity, R.id.btnNavMenu);
        assertEquals(menu, activity.getCurrentFragment());
        tab(activity, R.id.btnNavFavorites);
        assertEquals(favorites, activity.getCurrentFragment());
        Settings.getInstance().setStartViewId(13425313);
    }

    /** Taps a bottom tab; the bar ignores taps less than 600 ms (wall clock) apart. */
    private static void tab(MainActivity activity, int button) throws InterruptedException {
        Thread.sleep(650);
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertShows(MainActivity activity, String... texts) {
        List<String> shown = new ArrayList<>();
        collectShownTexts(activity.getCurrentFragment().getView(), shown);
        for (String text : texts) {
            assertTrue(text + " not shown in " + shown, shown.contains(text));
        }
    }

    private static void collectShownTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectShownTexts(group.getChildAt(i), out);
            }
        }
    }
}
