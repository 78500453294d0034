/*
 * Covers push notifications end to end under Robolectric. One test drives the Menu's push switch
 * against a live hub. The others feed an incoming push to the notification handler, which posts a
 * system notification in the background or opens the dispatch activity at once in the foreground.
 * The handler, NotificationDispatchActivity and MainActivity pass the push along as a
 * NotificationDAO, carried as JSON in the "notification_dao" extra. MainActivity's popup then
 * opens the device or room it names. Started services and activities are read from Robolectric's
 * shadows.
 */
package com.zalvinia.sarah.push;

import static com.zalvinia.sarah.testing.DemoHome.menuRow;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.tapAgain;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvinia.sarah.NotificationHubRegistrationIntentService;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahNotificationHandler;
import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.activities.NotificationDispatchActivity;
import com.zalvinia.sarah.fragments.DetailsFragment;
import com.zalvinia.sarah.fragments.RoomsFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.views.SarahToggleButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 74-75: the push switch of the Menu and an incoming push, on the stand-in push services. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static final int CEILING_LIGHT = 10;
    private static final int UPPER_FLOOR = 3;
    private static final int BEDROOM = 7;

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final DemoHome home = DemoHome.load();
    /**
     * Set in each test to the activity under test, so that the helpers can reach its views.
     */
    private MainActivity main;

    @After
    public void leaveForeground() {
        // The static flag outlives the test; resetting it keeps one test's foreground state from
        // leaking into the next.
        MainActivity.isInForeground = false;
    }

    @Test
    public void pushSwitchRegistersOnTheStandInPushServicesAndSendsTheClientPushHandle() throws Exception {
        home.close(); // the switch talks to the hub: this test runs live
        try (LiveHome live = LiveHome.open()) {
            main = live.main;
            // push starts on: after the first load the app tells the hub, whose push_status_change registers
            assertTrue(live.hub.data(live.served("set", "user")).get("client_push_handle").getAsBoolean());
            assertNotNull("the hub's push_status_change registers", shadowOf(app).getNextStartedService());
            tap(main.findViewById(R.id.btnNavMenu));

            tap(pushRow()); // on: registration first, then the flag
            // The switch starts registration services. Running them stores a notification hub id,
            // after which the flag is sent and the waiting ends.
            runStartedServices();
            assertTrue(live.hub.data(live.served("set", "user")).get("client_push_handle").getAsBoolean());
            assertFalse(Settings.getInstance().getNotificationHubId().isEmpty());
            assertFalse(main.isWaiting());
            assertTrue(((SarahToggleButton) pushRow().findViewById(R.id.toggle_button)).getState());

            // tapAgain is used because the row was tapped moments before.
            tapAgain(pushRow()); // off
            assertFalse(live.hub.data(live.served("set", "user")).get("client_push_handle").getAsBoolean());
        }
    }

    @Test
    public void backgroundPushIsANotificationWhoseTapShowsThePopupAndOpensTheDevice() {
        MainActivity.isInForeground = false;
        // Type "2" with device 10. This type gets the error push title, as asserted below.
        new SarahNotificationHandler().onReceive(app, push("2", "Window open", String.valueOf(CEILING_LIGHT)));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted, under the handler's fixed id.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(SarahNotificationHandler.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.ERROR_PUSH_TITLE), shadowOf(notification).getContentTitle().toString());
        assertEquals("Window open", shadowOf(notification).getContentText().toString());
        assertEquals("Window open", shadowOf(notification).getBigText().toString());
        // Android 8+ drops a notification without a known channel, Android 12+ refuses a tap
        // intent that is neither mutable nor immutable.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        // The tap intent is read from the pending intent and fed to the dispatch activity, which
        // forwards to MainActivity and finishes itself.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationDispatchActivity dispatch = Robolectric.buildActivity(NotificationDispatchActivity.class, tap).setup().get();
        Intent toMain = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(dispatch.isFinishing());

        // MainActivity, started with the forwarded intent, shows the popup; its center button
        // opens the details of device 10.
        main = home.start(MainActivity.class, toMain);
        View popup = main.findViewById(R.id.notification_popup_view);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Window open", text(popup, R.id.message));
        tap(popup, R.id.center_button);
        DetailsFragment details = (DetailsFragment) main.getCurrentFragment();
        assertEquals(CEILING_LIGHT, details.getArguments().getInt(DetailsFragment.ARGUMENT_DEVICE_ID));
    }

    @Test
    public void popupOfARoomPushOpensThatRoom() {
        // A room push: type "4", no device, and room 7 in the room's argument position.
        SarahNotificationHandler.NotificationDAO dao = new SarahNotificationHandler.NotificationDAO(app,
                "4", "Window open", null, null, null, String.valueOf(BEDROOM), null);
        Intent intent = new Intent(app, MainActivity.class).putExtra("notification_dao", dao.toJson());
        main = home.start(MainActivity.class, intent);

        tap(main.findViewById(R.id.notification_popup_view), R.id.center_button);

        // Opening the room selects the Rooms tab and stores room 7, with its floor 3, as the last
        // ones shown.
        assertTrue(main.findViewById(R.id.btnNavRooms).isSelected());
        assertTrue(main.getCurrentFragment() instanceof RoomsFragment);
        assertEquals(UPPER_FLOOR, Settings.getInstance().getLastFloorId());
        assertEquals(BEDROOM, Settings.getInstance().getLastRoomId());
    }

    @Test
    public void foregroundPushOpensTheDispatchAtOnceWhichLogsInFirstWhenNeeded() throws Exception {
        MainActivity.isInForeground = true;
        // In the foreground nothing is posted; the handler starts the dispatch activity at once.
        new SarahNotificationHandler().onReceive(app, push("4", "Door bell", null));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        Intent dispatchIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationDispatchActivity.class.getName(), dispatchIntent.getComponent().getClassName());

        // With no database file name the app counts as logged out. The old name is restored in
        // finally so that later tests stay logged in.
        String loggedIn = setDatabaseFileName(null);
        try {
            assertTrue(Database.needsLogin());
            NotificationDispatchActivity dispatch =
                    Robolectric.buildActivity(NotificationDispatchActivity.class, dispatchIntent).setup().get();
            // When logged out, the dispatch goes to the login screen and hands the push on as
            // JSON; type 4 carries the info title.
            Intent toLogin = shadowOf(dispatch).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
            SarahNotificationHandler.NotificationDAO carried =
                    SarahNotificationHandler.NotificationDAO.fromJson(toLogin.getStringExtra("notification_dao"));
            assertEquals("Door bell", carried.message);
            assertEquals(app.getString(R.string.INFO_PUSH_TITLE), carried.title);
        } finally {
            setDatabaseFileName(loggedIn);
        }
    }

    // --- helpers ---

    private static Bundle push(String type, String message, String device) {
        // A null device is still put, so the key is present with no value, as in a push that names
        // no device.
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("message", message);
        bundle.putString("device", device);
        return bundle;
    }

    /** A process that was killed has no database file name yet: the state needsLogin reports. */
    private static String setDatabaseFileName(String name) throws Exception {
        // fileName_ is a private static field, read and written through reflection with null as
        // the instance.
        Field field = Database.class.getDeclaredField("fileName_");
        field.setAccessible(true);
        String old = (String) field.get(null);
        field.set(null, name);
        return old;
    }

    /** Runs the registration services the app has started so far, in order, as the system does. */
    private void runStartedServices() {
        List<Intent> started = new ArrayList<>();
        // Drains the queue of started services first, then runs them. Services started while they
        // run stay queued for the next call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        for (Intent intent : started) {
            // Each service runs on the test thread through handleIntent, in the order it was
            // started.
            Robolectric.buildIntentService(NotificationHubRegistrationIntentService.class, intent).create().handleIntent();
        }
    }

    /** The push row of the Menu list, as laid out on screen. */
    private View pushRow() {
        // The row is found by its label text, the string MENU_CELL_PUSH.
        return menuRow(main, main.getString(R.string.MENU_CELL_PUSH));
    }
}
