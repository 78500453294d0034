package com.zalvinia.sarah.dialogs;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.fragments.DevicesFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Shared set-up for the device-control tests (not a test itself): the demo home in MainActivity, the device list
 * (DevicesFragment, as the menu opens it) and the replies of the demo backend.
 */
public abstract class DemoDeviceScreen {

    protected MainActivity activity;
    /** The open device list: DevicesFragment in portrait, DevicesDialogFragment in landscape. */
    protected Fragment devices;
    /** Replies to set_status and other requests, as the app's listeners get them. */
    protected final List<Message> replies = new ArrayList<>();
    private final Sarah.SarahListener listener = replies::add;

    @Before
    public void startDemoHome() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Sarah.getInstance().addListener(listener);
    }

    @After
    public void leaveDemoHome() {
        // Ends the device list's search thread, as leaving the screen does.
        if (devices instanceof SarahFragment) {
            ((SarahFragment) devices).onHide();
        } else if (devices instanceof DialogFragment) {
            ((DialogFragment) devices).dismissAllowingStateLoss();
        }
        Sarah.getInstance().removeListener(listener);
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    /** Opens the device list as the menu does: pushed in portrait, as a dialog in landscape. */
    protected Fragment openDeviceList() {
        if (UI.isPortrait(activity)) {
            DevicesFragment fragment = new DevicesFragment();
            activity.pushFragment(fragment, false);
            devices = fragment;
        } else {
            DevicesDialogFragment dialog = new DevicesDialogFragment();
            dialog.show(activity.getSupportFragmentManager(), DevicesDialogFragment.class.getName());
            devices = dialog;
        }
        ShadowLooper.idleMainLooper();
        return devices;
    }

    /** The list view inside the device list's sticky-header list. */
    protected ListView deviceRows() {
        return (ListView) ((StickyListHeadersListView) devices.getView().findViewById(R.id.listView)).getChildAt(0);
    }

    /** Taps the device's row in the open device list; returns the row position. */
    protected int tapRow(int deviceId) {
        ListView list = deviceRows();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == deviceId) {
                list.performItemClick(null, i, deviceId);
                ShadowLooper.idleMainLooper();
                return i;
            }
        }
        throw new AssertionError("device " + deviceId + " is not in the device list");
    }

    /** Opens the device list and taps the device: the dialog the user then sees. */
    @SuppressWarnings("unchecked")
    protected <T extends SarahDialogFragment> T open(int deviceId) {
        if (devices == null) {
            openDeviceList();
        }
        tapRow(deviceId);
        return (T) devices.getChildFragmentManager().findFragmentByTag(String.valueOf(deviceId));
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The hub reports the device inactive: stored as an update of the hub would be. */
    protected static void makeInactive(int deviceId) {
        Device device = new Device();
        device.setId(deviceId);
        device.setActive(false);
        Database.acquire();
        assertTrue(device.save());
        Database.release();
        Utils.data().invalidate();
    }

    /** The stored value of one attribute of a device, read back from the demo database. */
    protected static String stored(int deviceId, int attributeId) {
        Utils.data().invalidate();
        return Utils.data().getDevice(deviceId).getValue(attributeId);
    }

    /** The values the demo backend stored for one attribute, one per answered set_status, in order. */
    protected List<String> sent(int attributeId) {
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
}
