package com.zalvinia.sarah.session;

import static com.zalvinia.sarah.testing.Home.idle;
import static com.zalvinia.sarah.testing.Home.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.dialogs.NoConnectivityDialogFragment;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.PingResponse;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.testing.LocalHub;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: losing the hub shows the no-connection dialog until it is back; the app reconnects by itself. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> received = new ArrayList<>();
    private final Sarah.SarahListener listener = received::add;
    private LocalHub hub;

    @Before
    public void noDialogLeftOpen() throws Exception {
        // One dialog per process: one left open by an earlier test's activity would hide ours.
        Field open = NoConnectivityDialogFragment.class.getDeclaredField("fragment");
        open.setAccessible(true);
        open.set(null, null);
    }

    @After
    public void close() {
        Sarah.getInstance().removeListener(listener);
        idle();
        hub.close();
    }

    @Test
    public void hubOfflineShowsTheDialogUntilItIsOnlineAgain() throws Exception {
        hub = LocalHub.startTls("Home");
        hub.answer("get_database", "_data", request -> LocalHub.reply(request, "get_database_response", new Updates()));
        MainActivity main = hub.logIn();

        hub.status("offline");
        assertNotNull("the dialog pings the hub", hub.awaitRequest("ping", "_data", 10000));
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("NoConnectivityDialogFragment");
        assertNotNull(dialog);
        assertTrue(dialog.isAdded());

        hub.status("online");
        idleUntil(() -> !dialog.isAdded()); // an online hub closes the dialog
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
            idle(100); // retried after 1 s
            Thread.sleep(20);
        }
        assertTrue(Sarah.getInstance().isConnected());
        Message ping = Sarah.getInstance().ping();
        assertNotNull(ping);
        idleUntil(() -> answered(ping)); // an answer after reconnecting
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
        idle();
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
