package com.zalvinia.sarah.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 7, 10 and 11: from the menu of a running hub, switch hub, re-synchronise, log out. */
@RunWith(RobolectricTestRunner.class)
public class MenuSessionTest {

    private static final String UPDATES = "{devices:[{id:77,title:'Hall lamp'}],"
            + "user:{id:1,widget_items:[{id:5,widget_id:5,title:'Lights',sort_order:3,is_visible:false}]}}";

    private LocalHub hub;
    private MainActivity main;
    private File homeDb;

    @Before
    public void runningOnHome() throws Exception {
        Settings.getInstance().init(RuntimeEnvironment.getApplication());
        Settings.getInstance().purge();
        hub = LocalHub.startTls();
        hub.answer("get_database", "_data", request -> LocalHub.reply(request, "get_database_response",
                Utils.gson().fromJson(UPDATES, Updates.class)));
        hub.answer("ping", "_data", request -> LocalHub.reply(request, "ping_response", new PingResponse()));
        SarahIds ids = new SarahIds();
        ids.add(LocalHub.enrolledHub("Home", "s1", true));
        ids.add(LocalHub.enrolledHub("Office", "s2", false));
        ids.save();
        main = startMain();
        homeDb = new File(Sarah.getInstance().getDatabasePath(main, "s1", LocalHub.CLIENT_ID));
        assertTrue(homeDb.exists());
    }

    @After
    public void close() {
        hub.close();
    }

    /** Job 7: Menu > Switch Sarah, pick the other saved hub, confirm: the app restarts on it. */
    @Test
    public void switchingHubRestartsOnTheOtherHub() throws Exception {
        clickMenuRow(R.string.SWITCH_SARAH_CELL_TITLE);
        Intent switchIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, switchIntent).setup().get();
        ListView list = login.getCurrentFragment().getView().findViewById(R.id.listView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        rowWithText(list, "Office").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Office", SarahIds.loadSarahIds().getSelected().getSettingName());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent restart = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        shadowOf(main).receiveResult(switchIntent, Activity.RESULT_OK, new Intent());
        assertTrue(main.isFinishing());

        Robolectric.buildActivity(MainActivity.class, restart).setup();
        Message request = hub.awaitRequest("get_database", "_data", 20000);
        assertNotNull(request);
        assertTrue(hub.topic(request), hub.topic(request).startsWith("sarah/s2/"));
    }

    /** Job 10: Menu > Synchronize > Proceed drops the local database (keeping the layout) and logs in afresh. */
    @Test
    public void resynchronisingDropsTheDatabaseAndReloadsEverything() throws Exception {
        clickMenuRow(R.string.MENU_CELL_SYNCHRONIZE);
        main.getCurrentFragment().getView().findViewById(R.id.btnProceed).performClick();

        assertFalse(homeDb.exists());
        assertFalse(Sarah.getInstance().isConnected());
        assertEquals(3, Settings.getInstance().getMigrationData().getWidgetItems().get(5).getSortOrder());
        assertEquals(2, SarahIds.loadSarahIds().size());
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).create().get();
        Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        Message request = hub.awaitRequest("get_database", "_data", 20000);
        assertNotNull(request);
        assertNull("a full reload asks for everything", hub.data(request).get("since"));
    }

    /** Job 11: logout (a menu row only outside production builds) forgets hubs, data and cache. */
    @Test
    public void logoutForgetsEverything() throws Exception {
        File cached = new File(main.getCacheDir(), "image_1");
        assertTrue(cached.createNewFile());
        main.findViewById(R.id.btnNavMenu).performClick();
        ShadowLooper.idleMainLooper();
        new SettingsDialogManager(main.getCurrentFragment().getChildFragmentManager(), main, main.getCurrentFragment(), null, false)
                .logout(true);

        assertFalse(homeDb.exists());
        assertFalse(cached.exists());
        assertTrue(SarahIds.loadSarahIds().isEmpty());
        assertNull(Settings.getInstance().getSince());
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.welcome).getVisibility());
    }

    private MainActivity startMain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertNotNull(hub.awaitRequest("get_database", "_data", 20000));
        assertNotNull(hub.awaitRequest("ping", "_data", 10000));
        return activity;
    }

    private void clickMenuRow(int title) {
        main.findViewById(R.id.btnNavMenu).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) ((ViewGroup) main.getCurrentFragment().getView().findViewById(R.id.list)).getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (hasText(row, main.getString(title))) {
                list.performItemClick(row, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no menu row " + main.getString(title));
    }

    private static View rowWithText(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
