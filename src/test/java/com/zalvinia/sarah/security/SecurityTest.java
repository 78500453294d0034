/*
 * Drives the alarm system screens of the live app against the hub: arming, disarming, cancelling,
 * a refused code, alarms pushed by the hub, the landscape dialogs and a settings toggle. open
 * starts the hub's home in a given security state, and hubSays changes that state from the hub's
 * side. The app's outgoing requests are read with sentStatus, and storedState reads what the app
 * stored. Views are always looked up in the current fragment, so each step reads whatever screen
 * is showing, and idleUntil waits for asynchronous replies. close resets the display mode and
 * closes the home after every test.
 */
package com.zalvinia.sarah.security;

import static com.zalvinia.sarah.testing.LiveHome.drag;
import static com.zalvinia.sarah.testing.LiveHome.idle;
import static com.zalvinia.sarah.testing.LiveHome.idleUntil;
import static com.zalvinia.sarah.testing.LiveHome.inner;
import static com.zalvinia.sarah.testing.LiveHome.shownRow;
import static com.zalvinia.sarah.testing.LiveHome.tap;
import static com.zalvinia.sarah.testing.LiveHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.dialogs.SecurityAlarmDialogFragment;
import com.zalvinia.sarah.dialogs.SecurityArmedDialogFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.fragments.SecurityAlarmFragment;
import com.zalvinia.sarah.fragments.SecurityCodeEnterFragment;
import com.zalvinia.sarah.fragments.SecurityFragment;
import com.zalvinia.sarah.fragments.SecuritySettingsFragment;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 35-38: the alarm system against the live backend and the hub stand-in; its codes are 1234 and 5678. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    /**
     * Service id of the security service in the hub's home; requests go to service/3.
     */
    private static final int SECURITY = 3;
    /**
     * The key under which a status request carries the requested state.
     */
    private static final String STATE = "service.security.state";

    /**
     * Stays null until open runs, which close checks for.
     */
    private LiveHome home;

    /** The hub's home starts in the given state, with an arming countdown of 3 s. */
    private void open(String state) throws Exception {
        // The hub commands run as the home opens; for example, open("armed") gives an armed home
        // with a 3 s countdown.
        home = LiveHome.open("service s1 security state " + state, "service s1 security countdown 3");
    }

    /** The home's security state changes by itself (the hub's console). */
    private void hubSays(String state) {
        home.hub.command("service s1 security state " + state);
    }

    @After
    public void close() {
        // Display mode is a stored setting that the landscape test sets to 2, so it is reset
        // before the next test.
        Settings.getInstance().setDisplayMode(0);
        if (home != null) {
            home.close();
        }
    }

    private SarahFragment current() {
        return home.main.getCurrentFragment();
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    private void click(int id) {
        tap(view(id));
    }

    /** Types the code on the keypad; digits must differ (a key ignores a second tap within 600 ms). */
    private void type(String code) {
        // Indexed by digit: '7' - '0' is 7, which picks key_7. Any character outside 0-9 goes out
        // of range.
        int[] keys = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6,
                R.id.key_7, R.id.key_8, R.id.key_9};
        for (char digit : code.toCharArray()) {
            click(keys[digit - '0']);
        }
    }

    private JsonObject awaitStatusRequest() throws InterruptedException {
        // Waits for the app's next request to the security service and returns its status data.
        return home.sentStatus(SECURITY);
    }

    private static String storedState() {
        // Invalidated so that the state is read from the stored data, not from a copy taken before
        // the reply.
        Utils.data().invalidate();
        return Utils.data().getService("security").getStatus().getServiceSecurityState();
    }

    private void openSecurity() {
        // The activity opens the service, and idle lets the fragment switch finish.
        home.main.openService(Utils.data().getService("security"));
        idle();
        assertTrue(current() instanceof SecurityFragment);
    }

    /** Job 35: the hub arms once the countdown ends. */
    @Test
    public void armingWithTheCodeCountsDownThenShowsArmed() throws Exception {
        open("disarmed");
        openSecurity();
        assertEquals(View.VISIBLE, view(R.id.disarmedLayout).getVisibility());

        click(R.id.btnActivate);
        assertTrue(current() instanceof SecurityCodeEnterFragment);
        assertEquals(home.main.getString(R.string.SECURITY_ACTIVATE_PASSCODE), text(current().getView(), R.id.topLabel));
        type("1234");
        // The fourth digit sends the request at once, asking for "arming" with the typed code.
        JsonObject sent = awaitStatusRequest();
        assertEquals("arming", sent.get(STATE).getAsString());
        assertEquals("1234", sent.get("user_auth").getAsString());

        idleUntil(() -> current() instanceof SecurityFragment);
        assertEquals(View.VISIBLE, view(R.id.armingLayout).getVisibility());
        // The countdown starts at 3 and may have ticked once by the time it is read, so any value
        // from 1 to 3 is accepted.
        int countdown = Integer.parseInt(text(current().getView(), R.id.countdown));
        assertTrue("countdown " + countdown, countdown >= 1 && countdown <= 3);

        // The hub arms once the countdown ends, and the arming layout then hides.
        idleUntil(() -> view(R.id.armedLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.armingLayout).getVisibility());
        assertEquals("armed", storedState());
    }

    /** Job 36: disarming with the code. */
    @Test
    public void disarmingWithTheCode() throws Exception {
        open("armed");
        openSecurity();
        assertEquals(View.VISIBLE, view(R.id.armedLayout).getVisibility());

        click(R.id.btnDeactivate);
        assertEquals(home.main.getString(R.string.SECURITY_DEACTIVATE_PASSCODE), text(current().getView(), R.id.topLabel));
        type("5678");
        JsonObject sent = awaitStatusRequest();
        assertEquals("disarming", sent.get(STATE).getAsString());
        assertEquals("5678", sent.get("user_auth").getAsString());
        // After the reply, the keypad closes and the screen shows disarmed.
        idleUntil(() -> current() instanceof SecurityFragment);
        assertEquals(View.VISIBLE, view(R.id.disarmedLayout).getVisibility());
        assertEquals("disarmed", storedState());
    }

    /** Job 36: cancelling a running arming needs no code. */
    @Test
    public void cancellingTheArming() throws Exception {
        open("arming");
        openSecurity();
        assertEquals(View.VISIBLE, view(R.id.armingLayout).getVisibility());
        click(R.id.btnCancelArming);
        JsonObject sent = awaitStatusRequest();
        assertEquals("disarming", sent.get(STATE).getAsString());
        // Cancelling sends the disarming request with no user_auth field at all.
        assertFalse(sent.has("user_auth"));
        idleUntil(() -> view(R.id.disarmedLayout).getVisibility() == View.VISIBLE);
    }

    /** The keypad: a refused code clears the dots, and the next four digits are sent again. */
    @Test
    public void aWrongCodeIsClearedForANewTry() throws Exception {
        open("disarmed");
        openSecurity();
        click(R.id.btnActivate);
        type("987");
        // Three digits light three dots. With no fourth digit nothing is sent, so awaitRequest
        // gives null after 300 ms.
        assertTrue(view(R.id.pass3).isSelected());
        assertFalse(view(R.id.pass4).isSelected());
        assertNull(home.hub.awaitRequest("set", "service/" + SECURITY, 300));
        type("6");
        // 9876 is not one of the home's codes, so the hub refuses it: the dots clear, the keypad
        // stays, and the state stays disarmed.
        assertEquals("9876", awaitStatusRequest().get("user_auth").getAsString());
        idleUntil(() -> !view(R.id.pass1).isSelected());
        assertTrue(current() instanceof SecurityCodeEnterFragment);
        assertEquals("disarmed", storedState());

        // A fresh four digits are sent as a new try, and 1234 starts the arming. The last key
        // tapped before was 6, so the first 1 is not dropped as a repeat.
        type("1234");
        assertEquals("1234", awaitStatusRequest().get("user_auth").getAsString());
        idleUntil(() -> current() instanceof SecurityFragment);
        assertEquals(View.VISIBLE, view(R.id.armingLayout).getVisibility());
    }

    /** Job 37: an alarm pushed by the hub opens the alarm screen; sliding and the code disarm it. */
    @Test
    public void theAlarmScreenOpensByItselfAndIsDisarmedBySliding() throws Exception {
        open("armed");
        openSecurity();
        hubSays("alarm");
        idleUntil(() -> current() instanceof SecurityAlarmFragment);
        assertEquals(View.VISIBLE, view(R.id.alarmLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.preAlarmLayout).getVisibility());

        View slider = view(R.id.btnDisarm);
        // Drags across the slider at half height, from 2 px to its full width, which asks for the
        // code before disarming.
        drag(slider, 2, slider.getHeight() / 2f, slider.getWidth(), slider.getHeight() / 2f, 1);
        assertTrue(current() instanceof SecurityCodeEnterFragment);
        type("1234");
        assertEquals("disarming", awaitStatusRequest().get(STATE).getAsString());
        // Disarming closes both the alarm screen and the keypad.
        idleUntil(() -> !(current() instanceof SecurityAlarmFragment) && !(current() instanceof SecurityCodeEnterFragment));
        assertEquals("disarmed", storedState());
    }

    /** MainActivity.checkAlarm: one alarm screen for alarm and pre-alarm, gone when the state changes. */
    @Test
    public void checkAlarmFollowsTheStateWithOneScreen() throws Exception {
        open("armed");
        openSecurity();
        // Kept so that the checks below can show this screen doesn't come back after the alarm.
        SarahFragment security = current();
        hubSays("pre_alarm");
        idleUntil(() -> current() instanceof SecurityAlarmFragment);
        SarahFragment alarm = current();
        assertEquals(View.VISIBLE, view(R.id.preAlarmLayout).getVisibility());

        hubSays("alarm");
        idleUntil(() -> view(R.id.alarmLayout).getVisibility() == View.VISIBLE);
        // The same alarm screen switches from pre-alarm to alarm; no second screen opens.
        assertTrue(current() == alarm);
        assertEquals(View.GONE, view(R.id.preAlarmLayout).getVisibility());

        hubSays("disarmed");
        idleUntil(() -> current() != alarm);
        // The security screen under the alarm was closed when the alarm came.
        assertTrue(current() != security);
        assertFalse(current() instanceof SecurityFragment);

        hubSays("alarm");
        idleUntil(() -> current() instanceof SecurityAlarmFragment);
        // A new alarm after disarming opens a new alarm screen, not the one that was closed.
        assertTrue(current() != alarm);
    }

    /** checkAlarm in landscape: the armed and the alarm screens are full-screen dialogs that follow the state. */
    @Test
    public void inLandscapeTheArmedAndAlarmDialogsFollowTheState() throws Exception {
        open("disarmed");
        // Display mode 2 makes the states show as full-screen dialogs, looked up with their class
        // names as tags.
        Settings.getInstance().setDisplayMode(2);
        String armed = SecurityArmedDialogFragment.class.getName();
        String alarm = SecurityAlarmDialogFragment.class.getName();
        hubSays("armed");
        idleUntil(() -> shown(armed));

        hubSays("alarm");
        idleUntil(() -> shown(alarm) && !shown(armed));
        // No alarm fragment opens in this mode; the dialog takes its place.
        assertFalse(current() instanceof SecurityAlarmFragment);

        hubSays("disarmed");
        idleUntil(() -> !shown(alarm) && !shown(armed));
    }

    private boolean shown(String tag) {
        Fragment dialog = home.main.getSupportFragmentManager().findFragmentByTag(tag);
        // A dismissed dialog can still be found by its tag while its removal is pending, so it
        // must be both added and not removing.
        return dialog != null && dialog.isAdded() && !dialog.isRemoving();
    }

    /** Job 38: a toggle of the security settings sends just that action. */
    @Test
    public void aSettingsToggleSendsThatAction() throws Exception {
        open("disarmed");
        openSecurity();
        click(R.id.settings);
        assertTrue(current() instanceof SecuritySettingsFragment);
        // The siren row starts switched on in the hub's home.
        View siren = row("Sound the siren");
        SarahToggleButton toggle = siren.findViewById(R.id.toggle_button);
        assertTrue(toggle.getState());

        toggle.performClick();
        JsonObject sent = awaitStatusRequest();
        // Only the toggled action is sent: one armed entry, the siren, now inactive, and no
        // disarmed list.
        assertEquals(1, sent.getAsJsonArray("actions_armed").size());
        JsonObject action = sent.getAsJsonArray("actions_armed").get(0).getAsJsonObject();
        assertEquals("siren", action.get("key").getAsString());
        assertFalse(action.get("active").getAsBoolean());
        assertFalse(sent.has("actions_disarmed"));

        // The row follows the stored change, while the neighbouring row keeps its state.
        idleUntil(() -> !((SarahToggleButton) row("Sound the siren").findViewById(R.id.toggle_button)).getState());
        assertTrue(((SarahToggleButton) row("Switch all lights on").findViewById(R.id.toggle_button)).getState());
        Utils.data().invalidate();
        assertFalse(Utils.data().getService("security").getStatus().getActionsArmed().get(0).isActive());
        // The stored list keeps all three armed actions, and only the first one has changed.
        assertEquals(3, Utils.data().getService("security").getStatus().getActionsArmed().size());
    }

    private View row(String label) {
        return shownRow(inner(view(R.id.listView)), R.id.label, label);
    }
}
