package com.zalvinia.sarah.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.PingResponse;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.data.User;
import com.zalvinia.sarah.testing.Home;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 3 and 5: a saved hub logs in by itself over TLS, and the first start loads the whole database. */
@Config(qualifiers = "de-rDE")
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    private LocalHub hub;

    @Before
    public void savedHub() throws Exception {
        hub = LocalHub.startTls("Home");
    }

    @After
    public void close() {
        hub.close();
    }

    @Test
    public void savedHubLogsInAndLoadsTheDatabase() throws Exception {
        Device lamp = new Device();
        lamp.setId(77);
        lamp.setTitle("Hall lamp");
        Updates updates = new Updates();
        updates.setDevices(Collections.singletonList(lamp));
        updates.setUser(Utils.gson().fromJson("{\"language\": \"en\"}", User.class));
        hub.answer("get_database", "_data", request -> LocalHub.reply(request, "get_database_response", updates));
        hub.answer("ping", "_data", request -> LocalHub.reply(request, "ping_response", new PingResponse()));

        // LoginActivity finishes in onCreate, so Android goes no further with it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertTrue(login.isFinishing());
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Message request = hub.awaitRequest("get_database", "_data", 20000);
        assertNotNull("no database request over TLS", request);
        assertNull("first start asks for everything", hub.data(request).get("since"));
        assertNotNull("no ping after the database arrived", hub.awaitRequest("ping", "_data", 10000));
        assertNotNull(Settings.getInstance().getSince());
        assertEquals("Hall lamp", Utils.data().getDevice(77).getTitle());
        assertTrue(LocalHub.blockedHosts().isEmpty());

        // After the full load the app restarts in the home's language (the phone's is German)
        // without asking again.
        Home.idle(1100);
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra(MainActivity.SUPPRESS_UPDATE_KEY, false));
        main = Robolectric.buildActivity(MainActivity.class, restart).setup();

        // Back in the app later: only the changes since the last load are asked for.
        main.pause().resume();
        request = hub.awaitRequest("get_database", "_data", 20000);
        assertNotNull(request);
        assertNotNull(hub.data(request).get("since"));
    }
}
