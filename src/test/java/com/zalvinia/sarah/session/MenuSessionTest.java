/*
 * Starts each test logged in on "Home" (s1), with "Office" also saved and Home's database file
 * present, then drives menu actions of MainActivity. The switch test follows the intent chain from
 * MainActivity to the switch screen of LoginActivity and back, and checks that the restart talks
 * to s2 topics. The resync and logout tests run the menu actions and check which files, settings
 * and saved hubs remain. They then follow the recorded intent to LoginActivity. Every activity
 * after the first is built by hand from a captured intent, since Robolectric only records started
 * activities.
 */
package com.zalvinia.sarah.session;

import static com.zalvinia.sarah.testing.Home.answer;
import static com.zalvinia.sarah.testing.Home.shownRow;
import static com.zalvinia.sarah.testing.Home.tap;
import static com.zalvinia.sarah.testing.Home.tapMenuRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.PingResponse;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.SettingsDialogManager;
import com.zalvinia.sarah.utils.Utils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7, 10 and 11: from the menu of a running hub, switch hub, re-synchronise, log out. */
@RunWith(RobolectricTestRunner.class)
public class MenuSessionTest {

    private LocalHub hub;
    private MainActivity main;
    /**
     * Home's database file, checked to exist in setup; the resync and logout tests check that it
     * is removed.
     */
    private File homeDb;

    @Before
    public void runningOnHome() throws Exception {
        hub = LocalHub.startWith("Home", "Office");
        main = hub.logIn();
        // The ping shows the session is live before the file is looked for.
        assertNotNull(hub.awaitRequest("ping", "_data", 10000));
        homeDb = new File(Sarah.getInstance().getDatabasePath(main, "s1", SarahIds.loadSarahIds().get(0).getClientId()));
        assertTrue(homeDb.exists());
    }

    @After
    public void close() {
        hub.close();
    }

    /** Job 7: Menu > Switch Sarah, pick the other saved hub, confirm: the app restarts on it. */
    @Test
    public void switchingHubRestartsOnTheOtherHub() throws Exception {
        tapMenuRow(main, main.getString(R.string.SWITCH_SARAH_CELL_TITLE));
        // The switch screen is opened for a result; that same intent is handed back later with
        // RESULT_OK.
        Intent switchIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, switchIntent).setup().get();
        ListView list = login.getCurrentFragment().getView().findViewById(R.id.listView);
        // Measure and layout create the row views so the "Office" row can be found and clicked;
        // answer(true) confirms the switch.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        shownRow(list, R.id.label, "Office").performClick();
        answer(true);

        // Selection has moved to Office; the login screen finishes with RESULT_OK and starts a
        // fresh MainActivity.
        assertEquals("Office", SarahIds.loadSarahIds().getSelected().getSettingName());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent restart = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Delivering the result to the old MainActivity is what makes it finish.
        shadowOf(main).receiveResult(switchIntent, Activity.RESULT_OK, new Intent());
        assertTrue(main.isFinishing());

        Robolectric.buildActivity(MainActivity.class, restart).setup();
        Message request = hub.awaitRequest("get_database", "_data", 20000);
        assertNotNull(request);
        // The get_database topic must start with "sarah/s2/", so the new session uses Office's id;
        // the topic itself is the failure message.
        assertTrue(hub.topic(request), hub.topic(request).startsWith("sarah/s2/"));
    }

    /** Job 10: Menu > Synchronize > Proceed drops the local database (keeping the layout) and logs in afresh. */
    @Test
    public void resynchronisingDropsTheDatabaseAndReloadsEverything() throws Exception {
        tapMenuRow(main, main.getString(R.string.MENU_CELL_SYNCHRONIZE));
        // btnProceed confirms the resynchronisation.
        main.getCurrentFragment().getView().findViewById(R.id.btnProceed).performClick();

        assertFalse(homeDb.exists());
        assertFalse(Sarah.getInstance().isConnected());
        // The widget item at index 5 still has sort order 5 in the migration data, so the layout
        // is kept while the database is dropped; both saved hubs remain.
        assertEquals(5, Settings.getInstance().getMigrationData().getWidgetItems().get(5).getSortOrder());
        assertEquals(2, SarahIds.loadSarahIds().size());
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // create() alone is enough for LoginActivity to start MainActivity on the saved hub; only
        // that recorded intent is built.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).create().get();
        Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        Message request = hub.awaitRequest("get_database", "_data", 20000);
        assertNotNull(request);
        // A get_database request with no "since" value is the full reload.
        assertNull("a full reload asks for everything", hub.data(request).get("since"));
    }

    /** Job 11: logout (a menu row only outside production builds) forgets hubs, data and cache. */
    @Test
    public void logoutForgetsEverything() throws Exception {
        // A file in the cache dir, so the test can see logout clear the cache.
        File cached = new File(main.getCacheDir(), "image_1");
        assertTrue(cached.createNewFile());
        // Opening the Menu tab makes its fragment current; the SettingsDialogManager is built on
        // that fragment's child fragment manager.
        tap(main.findViewById(R.id.btnNavMenu));
        new SettingsDialogManager(main.getCurrentFragment().getChildFragmentManager(), main, main.getCurrentFragment(), null, false)
                .logout(true);

        assertFalse(homeDb.exists());
        assertFalse(cached.exists());
        // Logout leaves no saved hub and no "since" value.
        assertTrue(SarahIds.loadSarahIds().isEmpty());
        assertNull(Settings.getInstance().getSince());
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // The new login screen stays open and shows the welcome view, because no saved hub remains
        // to jump to.
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.welcome).getVisibility());
    }
}
