/*
 * Sets up and tears down the demo-mode backend for UI tests and collects its replies. load
 * initialises Settings and the Sarah singleton, and clears listeners left by earlier tests. It
 * then loads the English demo data and registers listener, so every reply lands in replies. start
 * also launches MainActivity and then clears the replies that launch caused. close undoes this in
 * order: it ends the device list, ends the activities while still in demo mode, unregisters,
 * idles, resets the last floor and room, and leaves demo mode. The device helpers share the
 * devices field, so the list is opened only once per home.
 */
package com.zalvinia.sarah.testing;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.dialogs.DevicesDialogFragment;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.fragments.AutomationFragment;
import com.zalvinia.sarah.fragments.DevicesFragment;
import com.zalvinia.sarah.fragments.EditAutomationFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests only: demo mode on the bundled English home ({@link #load()}; {@link #start()} also starts MainActivity on
 * it), the replies of the demo backend, and the screens tests open on it. close() ends the started activities and
 * leaves demo mode; as a JUnit rule ({@code @Rule public final DemoHome home = DemoHome.start();}) it closes after
 * the test. A test that enters demo mode itself (from the login screen) uses new DemoHome().
 */
public final class DemoHome extends Home implements TestRule {

    /** Replies the app's listeners got since the home was loaded (or MainActivity was started by start()). */
    public final List<Message> replies = new ArrayList<>();
    /**
     * One listener instance is kept, so that removeListener in close removes the same object that
     * load added.
     */
    private final Sarah.SarahListener listener = replies::add;
    /** The open device list: DevicesFragment in portrait, DevicesDialogFragment in landscape. */
    public Fragment devices;

    /** Demo mode with the bundled English home loaded, as LoginActivity leaves it; no screen yet. */
    public static DemoHome load() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        // Cleared before the demo data loads, so replies from loading reach only this home's
        // listener.
        dropListenersOfEarlierTests();
        // The test fails here if the "en" demo data does not load; the data cache is then dropped
        // so reads see the loaded home.
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        DemoHome home = new DemoHome();
        Sarah.getInstance().addListener(home.listener);
        return home;
    }

    /**
     * The demo backend outlives each test's application; listeners left by earlier tests (screens, image
     * caches whose replies never came) would each get every later reply.
     */
    private static void dropListenersOfEarlierTests() {
        try {
            // The private "listeners" field is read by reflection and cleared. Any reflective
            // failure becomes an AssertionError, so the test stops instead of running with stale
            // listeners.
            java.lang.reflect.Field listeners = Sarah.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(Sarah.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The demo home loaded and MainActivity started on it. */
    public static DemoHome start() {
        DemoHome home = load();
        home.start(MainActivity.class, null);
        // Replies caused by starting MainActivity are dropped, so a test sees only the replies its
        // own steps cause.
        home.replies.clear();
        return home;
    }

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // close runs in finally, so it happens even when the test throws.
                try {
                    test.evaluate();
                } finally {
                    close();
                }
            }
        };
    }

    @Override
    public void close() {
        // Ends the device list's search thread, as leaving the screen does.
        if (devices instanceof SarahFragment) {
            ((SarahFragment) devices).onHide();
        } else if (devices instanceof DialogFragment) {
            ((DialogFragment) devices).dismissAllowingStateLoss();
        }
        Utils.data().setDemoMode(true); // the activities listen to the demo backend even when a test left it
        // The activities are ended before the listener is removed; idling then runs any work they
        // posted.
        endActivities();
        Sarah.getInstance().removeListener(listener);
        idle();
        // The stored last floor and room go back to 0, so a later test does not start where this
        // one left off.
        Settings.getInstance().setLastFloorId(0);
        Settings.getInstance().setLastRoomId(0);
        Utils.data().setDemoMode(false);
    }

    /** The stored value of one attribute of a device, read back from the database. */
    public static String stored(int deviceId, int attributeId) {
        // The cache is dropped first so the value comes from the database; a missing device throws
        // here.
        Utils.data().invalidate();
        return Utils.data().getDevice(deviceId).getValue(attributeId);
    }

    /** The values the demo backend stored for one attribute, one per answered set_status, in order. */
    public List<String> sent(int attributeId) {
        // Only status responses whose data is Updates count, and only their first device is read.
        // Each status for the attribute adds its value, so two answered set_status replies storing
        // "on" then "off" give ["on", "off"].
        List<String> values = new ArrayList<>();
        for (Message reply : replies) {
            if (reply.isStatusResponse() && reply.getData() instanceof Updates) {
                for (Status status : ((Updates) reply.getData()).getDevices().get(0).getStatus()) {
                    if (status.getAttribute() == attributeId) {
                        values.add(status.getValue());
                    }
                }
            }
        }
        return values;
    }

    /** Opens the device list as the menu does: pushed in portrait, as a dialog in landscape. */
    public Fragment openDeviceList() {
        // Which form opens depends on the orientation at call time; idle lets the fragment or
        // dialog attach before its views are used.
        if (UI.isPortrait(main)) {
            DevicesFragment fragment = new DevicesFragment();
            main.pushFragment(fragment, false);
            devices = fragment;
        } else {
            DevicesDialogFragment dialog = new DevicesDialogFragment();
            dialog.show(main.getSupportFragmentManager(), DevicesDialogFragment.class.getName());
            devices = dialog;
        }
        idle();
        return devices;
    }

    /** The list view inside the device list's sticky-header list. */
    public ListView deviceRows() {
        return inner(devices.getView().findViewById(R.id.listView));
    }

    /** Taps the device's row in the open device list. */
    public void tapDevice(int deviceId) {
        ListView list = deviceRows();
        // Rows are matched by adapter item id, not by position; if no row has the device id, an
        // AssertionError names it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == deviceId) {
                list.performItemClick(null, i, deviceId);
                idle();
                return;
            }
        }
        throw new AssertionError("device " + deviceId + " is not in the device list");
    }

    /** Opens the device list and taps the device: the dialog the user then sees. */
    @SuppressWarnings("unchecked")
    public <T extends SarahDialogFragment> T openDevice(int deviceId) {
        // The list is opened only if this home has none open; later calls tap in the same list.
        if (devices == null) {
            openDeviceList();
        }
        tapDevice(deviceId);
        // The device dialog is looked up by the device id as its tag in the list's child
        // fragments. The unchecked cast to T means a wrong type fails with ClassCastException
        // where the caller uses it, and a missing dialog returns null.
        return (T) devices.getChildFragmentManager().findFragmentByTag(String.valueOf(deviceId));
    }

    /** Automation (Menu), edit mode, then the settings handle of the automation's button. */
    public EditAutomationFragment openAutomationEditor(int actionId) {
        // The row is found by its English label "Automation". After edit mode, the settings handle
        // on the action's button opens the editor, which is then the current fragment.
        tapMenuRow(main, "Automation");
        AutomationFragment automations = (AutomationFragment) main.getCurrentFragment();
        tap(automations.getView(), R.id.btnEdit);
        tap(button(automations, actionId), R.id.settings);
        return (EditAutomationFragment) main.getCurrentFragment();
    }
}
