package com.zalvinia.sarah.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.dialogs.NoConnectivityDialogFragment;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.PingResponse;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.Settings;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 6: losing the hub shows the no-connection dialog until it is back; the app reconnects by itself. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> received = new ArrayList<>();
    private final Sarah.SarahListener listener = received::add;
    private LocalHub hub;

    @Before
    public void freshSettings() throws Exception {
        Settings.getInstance().init(context);
        Settings.getInstance().purge();
        // One dialog per process: one left open by an earlier test's activity would hide ours.
        Field open = NoConnectivityDialogFragment.class.getDeclaredField("fragment");
        open.setAccessible(true);
        open.set(null, null);
    }

    @After
    public void close() {
        Sarah.getInstance().removeListener(listener);
        ShadowLooper.idleMainLooper();
        hub.close();
    }

    @Test
    public void hubOfflineShowsTheDialogUntilItIsOnlineAgain() throws Exception {
        hub = LocalHub.startTls();
        hub.answer("get_database", "_data", request -> LocalHub.reply(request, "get_database_response", new Updates()));
        SarahIds ids = new SarahIds();
        ids.add(LocalHub.enrolledHub("Home", LocalHub.SARAH_ID, true));
        ids.save();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertNotNull(hub.awaitRequest("get_database", "_data", 20000));

        hub.status("offline");
        assertNotNull("the dialog pings the hub", hub.awaitRequest("ping", "_data", 10000));
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("NoConnectivityDialogFragment");
        assertNotNull(dialog);
        assertTrue(dialog.isAdded());

        hub.status("online");
        for (int i = 0; i < 300 && dialog.isAdded(); i++) {
            hub.awaitRequest("none", "", 20);
        }
        assertFalse("an online hub closes the dialog", dialog.isAdded());
    }

    @Test
    public void droppedConnectionIsRestoredByItself() throws Exception {
        hub = LocalHub.start();
        hub.answer("ping", "_data", request -> LocalHub.reply(request, "ping_response", new PingResponse()));
        hub.connectApp(context);
        Sarah.getInstance().addListener(listener);

        hub.dropApp();
        for (int i = 0; i < 200 && Sarah.getInstance().isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(Sarah.getInstance().isConnected());
        for (int i = 0; i < 200 && !Sarah.getInstance().isConnected(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // retried after 1 s
            Thread.sleep(20);
        }
        assertTrue(Sarah.getInstance().isConnected());
        Message ping = Sarah.getInstance().ping();
        assertNotNull(ping);
        for (int i = 0; i < 300 && !answered(ping); i++) {
            hub.awaitRequest("none", "", 20);
        }
        assertTrue("no answer after reconnecting", answered(ping));
    }

    @Test
    public void unreachableLocalHubFallsBackToTheRemoteBroker() throws Exception {
        hub = LocalHub.start(); // its guard refuses the remote broker
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Sarah.getInstance().setRemote(false);
        Sarah.getInstance().addListener(listener);
        Sarah.getInstance().init(context, "tcp", "127.0.0.1", closedPort, LocalHub.SARAH_ID, LocalHub.CLIENT_ID, null, null, null, null);

        assertFalse(Sarah.getInstance().connect());
        assertTrue(Sarah.getInstance().isRemote(false));
        assertTrue(LocalHub.blockedHosts().contains("broker.remote.example"));
        ShadowLooper.idleMainLooper();
        assertFalse(received.isEmpty());
        for (Message message : received) {
            assertTrue(message.isError() && ((ErrorMessage) message.getData()).isNoConnection());
        }
        Sarah.getInstance().setRemote(false);
    }

    private boolean answered(Message request) {
        for (Message message : received) {
            if (message.isCorrelated(request) && "ping_response".equals(message.getType())) {
                return true;
            }
        }
        return false;
    }
}
