/*
 * Checks connection loss and recovery against a local hub. One test takes the hub offline and
 * watches the no-connection dialog ping it, stay open through a retry and close once the hub is
 * online. A second test drops the connection and waits for the reconnect, then proves it with an
 * answered ping seen by a listener. A third saves a hub whose local address is unreachable and
 * expects the login to go through the remote broker. The dialog's static field is cleared by
 * reflection before each test.
 */
package com.zalvinia.sarah.session;

import static com.zalvinia.sarah.testing.Home.idle;
import static com.zalvinia.sarah.testing.Home.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.dialogs.NoConnectivityDialogFragment;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.SarahId;
import com.zalvinia.sarah.utils.SarahIds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: losing the hub shows the no-connection dialog until it is back; the app reconnects by itself. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Filled by the listener, which is registered only in the reconnect test, and read by
     * answered.
     */
    private final List<Message> received = new ArrayList<>();
    private final Sarah.SarahListener listener = received::add;
    private LocalHub hub;

    @Before
    public void noDialogLeftOpen() throws Exception {
        // One dialog per process: one left open by an earlier test's activity would hide ours.
        Field open = NoConnectivityDialogFragment.class.getDeclaredField("fragment");
        // The field is private and static, so it is opened by reflection and set to null on no
        // instance.
        open.setAccessible(true);
        open.set(null, null);
    }

    @After
    public void close() {
        // The listener is removed first and pending work idled, and only then is the hub closed.
        Sarah.getInstance().removeListener(listener);
        idle();
        hub.close();
    }

    @Test
    public void hubOfflineShowsTheDialogUntilItIsOnlineAgain() throws Exception {
        hub = LocalHub.startWith("Home");
        MainActivity main = hub.logIn();
        assertNotNull("a ping once the database arrived", hub.awaitRequest("ping", "_data", 20000));

        // Takes hub s1 offline without closing the app's connection.
        hub.command("offline s1");
        assertNotNull("the dialog pings the hub", hub.awaitRequest("ping", "_data", 10000));
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("NoConnectivityDialogFragment");
        assertNotNull(dialog);
        assertTrue(dialog.isAdded());
        dialog.getView().findViewById(R.id.btnRetry).performClick(); // the offline hub answers no retry either
        assertNotNull("retry pings the hub", hub.awaitRequest("ping", "_data", 5000));
        assertTrue(dialog.isAdded());

        hub.command("online s1");
        idleUntil(() -> !dialog.isAdded()); // an online hub closes the dialog
    }

    @Test
    public void droppedConnectionIsRestoredByItself() throws Exception {
        hub = LocalHub.startWith("Home");
        hub.logIn();
        Sarah.getInstance().addListener(listener);

        hub.command("drop all");
        // Polls up to 200 × 20 ms, about 4 s, for the loss to be noticed.
        for (int i = 0; i < 200 && Sarah.getInstance().isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(Sarah.getInstance().isConnected());
        // Each round runs 100 ms of scheduled work and sleeps 20 ms, so the timed retry can fire
        // and the connection can come back.
        for (int i = 0; i < 200 && !Sarah.getInstance().isConnected(); i++) {
            idle(100); // retried after 1 s
            Thread.sleep(20);
        }
        assertTrue(Sarah.getInstance().isConnected());
        // ping() returns the request it sent, so its reply can be matched by correlation id.
        Message ping = Sarah.getInstance().ping();
        assertNotNull(ping);
        idleUntil(() -> answered(ping)); // an answer after reconnecting
    }

    @Test
    public void unreachableLocalHubFallsBackToTheRemoteBroker() throws Exception {
        hub = LocalHub.start();
        // The hub is started empty and this hub is enrolled by hand, so its server info can be
        // changed before it is saved.
        SarahId saved = hub.enrolled("Home", "s1", true);
        saved.getServerInfo().setMqttHost("127.0.0.2"); // nothing listens there
        SarahIds ids = new SarahIds();
        ids.add(saved);
        // Saved as the only known hub, so the login uses it.
        ids.save();
        hub.logIn(); // the database request reached the hub through the remote broker's name
        assertTrue(Sarah.getInstance().isRemote(false));
        assertTrue(Sarah.getInstance().isConnected());
    }

    private boolean answered(Message request) {
        for (Message message : received) {
            // Only a "ping_response" correlated with this ping counts as an answer; other
            // correlated messages are ignored.
            if (message.isCorrelated(request) && "ping_response".equals(message.getType())) {
                return true;
            }
        }
        return false;
    }
}
