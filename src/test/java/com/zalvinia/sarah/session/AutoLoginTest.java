/*
 * Follows one saved hub from start to refresh. LoginActivity forwards straight to MainActivity,
 * which fetches the full database over TLS. After that load the app restarts in the home's
 * language. A later resume asks only for changes since the saved point. A listener on the Sarah
 * singleton collects incoming messages, so the delta reply can be matched to its request by
 * correlation id. The listener is removed in finally, so the singleton keeps nothing from this
 * test.
 */
package com.zalvinia.sarah.session;

import static com.zalvinia.sarah.testing.Home.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.testing.Home;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /**
     * Started fresh before each test with a home named "Home" and closed after it.
     */
    private LocalHub hub;

    @Before
    public void savedHub() throws Exception {
        hub = LocalHub.startWith("Home");
    }

    @After
    public void close() {
        hub.close();
    }

    @Test
    public void savedHubLogsInAndLoadsTheDatabase() throws Exception {
        // A copy-on-write list, so adding from the listener while the test streams over it cannot
        // throw ConcurrentModificationException.
        List<Message> received = new CopyOnWriteArrayList<>();
        Sarah.SarahListener listener = received::add;
        Sarah.getInstance().addListener(listener);
        try {
            // LoginActivity finishes in onCreate, so Android goes no further with it.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
            assertTrue(login.isFinishing());
            Intent intent = shadowOf(login).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

            // setup() takes the activity through create, start and resume with the intent
            // LoginActivity started.
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
            Message request = hub.awaitRequest("get_database", "_data", 20000);
            assertNotNull("no database request over TLS", request);
            // A request without "since" is a full load.
            assertNull("first start asks for everything", hub.data(request).get("since"));
            assertNotNull("no ping after the database arrived", hub.awaitRequest("ping", "_data", 10000));
            // The full load leaves a "since" value in the settings for the next request.
            assertNotNull(Settings.getInstance().getSince());
            assertEquals("Reading lamp", Utils.data().getDevice(11).getTitle());

            // After the full load the app restarts in the home's language (the phone's is German)
            // without asking again.
            Home.idle(1100);
            Intent restart = shadowOf(main.get()).getNextStartedActivity();
            // The restart intent asks the app not to run the update again.
            assertTrue(restart.getBooleanExtra(MainActivity.SUPPRESS_UPDATE_KEY, false));
            main = Robolectric.buildActivity(MainActivity.class, restart).setup();

            // Back in the app later: only the changes since the last load are asked for, and come.
            hub.command("device s1 11 core.light.brightness 55");
            // Earlier messages are dropped so only the reply to the coming request is searched.
            received.clear();
            // Pausing and resuming is what triggers the delta request.
            main.pause().resume();
            request = hub.awaitRequest("get_database", "_data", 20000);
            assertNotNull(request);
            assertNotNull(hub.data(request).get("since"));
            // The reply carries the request's correlation id; that is how it is told apart from
            // other messages.
            String since = request.getCorrelationId();
            idleUntil(() -> received.stream().anyMatch(m -> since.equals(m.getCorrelationId())));
            Updates changes = (Updates) received.stream().filter(m -> since.equals(m.getCorrelationId())).findFirst().get().getData();
            assertEquals(1, changes.getDevices().size());
            // Only the changed device comes back.
            assertEquals(11, changes.getDevices().get(0).getId());
        } finally {
            Sarah.getInstance().removeListener(listener);
        }
    }
}
