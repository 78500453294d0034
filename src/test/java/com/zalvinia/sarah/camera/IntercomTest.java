package com.zalvinia.sarah.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.fragments.IntercomDetailsFragment;
import com.zalvinia.sarah.fragments.SurveillanceDetailsFragment;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SlideLockView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The intercom screen: its lights and recordings in demo mode; talk and the door on the live hub. */
@RunWith(RobolectricTestRunner.class)
public class IntercomTest {

    private static final int FRONT_DOOR = 24;
    private static final int LIGHT = 1;
    private static final int IR_LIGHT = 49;

    private ActivityController<MainActivity> demo;

    @After
    public void leaveDemo() {
        if (demo != null) {
            demo.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    /** Job 50 (lights): the light buttons switch the intercom's lights and show the stored state. */
    @Test
    public void lightButtonsSwitchTheIntercomLights() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        demo = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = demo.get();
        idle();
        main.pushFragment(IntercomDetailsFragment.getInstance(FRONT_DOOR), false);
        idle();
        IntercomDetailsFragment intercom = (IntercomDetailsFragment) main.getCurrentFragment();
        TextView light = (TextView) intercom.getView().findViewById(R.id.btnLight);
        TextView irLight = (TextView) intercom.getView().findViewById(R.id.btnIRLight);
        assertEquals(context.getString(R.string.INTERCOM_LIGHT_OFF), light.getText().toString());

        light.performClick();
        idle();
        irLight.performClick();
        idle();

        assertEquals(context.getString(R.string.INTERCOM_LIGHT_ON), light.getText().toString());
        assertEquals(context.getString(R.string.INTERCOM_IR_LIGHT_ON), irLight.getText().toString());
        Utils.data().invalidate();
        assertEquals("true", status(FRONT_DOOR, LIGHT));
        assertEquals("true", status(FRONT_DOOR, IR_LIGHT));

        intercom.getView().findViewById(R.id.btnRecordings).performClick();
        idle();
        SurveillanceDetailsFragment camera = (SurveillanceDetailsFragment) main.getCurrentFragment();
        assertEquals("Entrance camera", ((TextView) camera.getView().findViewById(R.id.title)).getText().toString());
    }

    /**
     * Job 49: connecting asks for the microphone first, then opens the two-way audio with the mic level shown; the
     * mic button mutes it. (The camera's audio itself runs in the native MxPEG decoder, which this build lacks.)
     */
    @Test
    public void talkWaitsForTheMicrophonePermissionThenConnects() throws Exception {
        try (LiveHome home = LiveHome.open(h -> { })) {
            home.main.pushFragment(IntercomDetailsFragment.getInstance(FRONT_DOOR), false);
            LiveHome.idle();
            View screen = home.main.getCurrentFragment().getView();
            TextView activate = (TextView) screen.findViewById(R.id.btnActivate);
            View micLevel = screen.findViewById(R.id.micVolume);

            activate.performClick();
            LiveHome.idle();
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(home.main).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals(home.main.getString(R.string.INTERCOM_ACTIVATE), activate.getText().toString());

            shadowOf(home.main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            home.main.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            LiveHome.idle();
            assertEquals(home.main.getString(R.string.INTERCOM_DISCONNECT), activate.getText().toString());
            assertEquals(View.VISIBLE, micLevel.getVisibility());

            screen.findViewById(R.id.btnMic).performClick();
            assertEquals(View.GONE, micLevel.getVisibility());
            Thread.sleep(700); // a second tap on a button within 600 ms is ignored
            activate.performClick();
            assertEquals(home.main.getString(R.string.INTERCOM_ACTIVATE), activate.getText().toString());
        }
    }

    /** Job 50 (door): sliding the lock to its end unlocks the door on the hub and shows for how long. */
    @Test
    public void slidingTheLockUnlocksTheDoor() throws Exception {
        try (LiveHome home = LiveHome.open(h -> { })) {
            home.main.pushFragment(IntercomDetailsFragment.getInstance(FRONT_DOOR), false);
            LiveHome.idle();
            View screen = home.main.getCurrentFragment().getView();
            SlideLockView lock = (SlideLockView) screen.findViewById(R.id.slideLockView);
            View knob = lock.findViewById(R.id.slideKnob);
            assertTrue("the lock is not laid out", lock.getWidth() > knob.getWidth());

            float y = lock.getHeight() / 2f;
            lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, knob.getLeft() + knob.getWidth() / 2f, y, 0));
            lock.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, lock.getWidth(), y, 0));
            lock.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, lock.getWidth(), y, 0));

            Message unlock = home.served("set_status", "device/" + FRONT_DOOR);
            JsonObject status = home.hub.data(unlock).getAsJsonArray("status").get(0).getAsJsonObject();
            assertEquals("core.access.door.unlock", status.get("attribute").getAsString());
            assertEquals("true", status.get("value").getAsString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.doorUnlockedPopup).getVisibility());
            assertEquals("Door unlocked for 5 seconds",
                    ((TextView) screen.findViewById(R.id.doorUnlockedLabel)).getText().toString());
        }
    }

    private static String status(int deviceId, int attribute) {
        Device device = Utils.data().getDevice(deviceId);
        for (Status status : device.getStatus()) {
            if (status.getAttribute() == attribute) {
                return status.getValue();
            }
        }
        return null;
    }

    private static void idle() {
        LiveHome.idle();
    }
}
