package com.zalvinia.sarah.camera;

import static com.zalvinia.sarah.testing.DemoHome.stored;
import static com.zalvinia.sarah.testing.Home.drag;
import static com.zalvinia.sarah.testing.Home.idle;
import static com.zalvinia.sarah.testing.Home.tap;
import static com.zalvinia.sarah.testing.Home.text;
import static com.zalvinia.sarah.testing.Home.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.fragments.IntercomDetailsFragment;
import com.zalvinia.sarah.fragments.SurveillanceDetailsFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.views.SlideLockView;

import camera.MxpegCamera;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The intercom screen: its lights and recordings in demo mode; talk and the door on the live hub. */
@RunWith(RobolectricTestRunner.class)
public class IntercomTest {

    private static final int FRONT_DOOR = 24;
    private static final int LIGHT = 1;
    private static final int IR_LIGHT = 49;
    private static final int DOOR_UNLOCK = 50;

    /** Job 50 (lights): the light buttons switch the intercom's lights and show the stored state. */
    @Test
    public void lightButtonsSwitchTheIntercomLights() {
        try (DemoHome home = DemoHome.start()) {
            MainActivity main = home.main;
            main.pushFragment(IntercomDetailsFragment.getInstance(FRONT_DOOR), false);
            idle(1000);
            IntercomDetailsFragment intercom = (IntercomDetailsFragment) main.getCurrentFragment();
            TextView light = intercom.getView().findViewById(R.id.btnLight);
            TextView irLight = intercom.getView().findViewById(R.id.btnIRLight);
            assertEquals(main.getString(R.string.INTERCOM_LIGHT_OFF), light.getText().toString());

            light.performClick();
            idle(1000);
            irLight.performClick();
            idle(1000);

            assertEquals(main.getString(R.string.INTERCOM_LIGHT_ON), light.getText().toString());
            assertEquals(main.getString(R.string.INTERCOM_IR_LIGHT_ON), irLight.getText().toString());
            assertEquals("true", stored(FRONT_DOOR, LIGHT));
            assertEquals("true", stored(FRONT_DOOR, IR_LIGHT));

            tap(intercom.getView(), R.id.btnRecordings);
            idle(1000);
            SurveillanceDetailsFragment camera = (SurveillanceDetailsFragment) main.getCurrentFragment();
            assertEquals("Entrance camera", text(camera.getView(), R.id.title));
        }
    }

    /**
     * Job 49: connecting asks for the microphone first, then opens the two-way audio with the mic level shown: the
     * camera's audio plays and the microphone's reaches the camera. The mic button mutes it.
     */
    @Test
    public void talkWaitsForTheMicrophonePermissionThenConnects() throws Exception {
        short[] voice = new short[32]; // a square wave, 500 Hz at 16 kHz
        for (int i = 0; i < voice.length; i++) {
            voice[i] = (short) (i < 16 ? 3000 : -3000);
        }
        int readSize = 6400; // 200 ms of audio, whole periods of the wave
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                size = Math.min(size, readSize);
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = voice[i / 2 % voice.length];
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        AtomicBoolean played = new AtomicBoolean();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data) {
                if (b != 0) {
                    played.set(true);
                }
            }
        });
        try (MxpegCamera camera = MxpegCamera.start(); LiveHome home = LiveHome.open()) {
            View screen = openIntercom(home);
            TextView activate = screen.findViewById(R.id.btnActivate);
            View micLevel = screen.findViewById(R.id.micVolume);

            activate.performClick();
            idle(1000);
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(home.main).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals(home.main.getString(R.string.INTERCOM_ACTIVATE), activate.getText().toString());

            shadowOf(home.main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            home.main.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            idle(1000);
            assertEquals(home.main.getString(R.string.INTERCOM_DISCONNECT), activate.getText().toString());
            assertEquals(View.VISIBLE, micLevel.getVisibility());
            // the app mutes the microphone for a second (of its clock) after the camera's last loud sample; reads that
            // come faster than the app sends go out together in one block
            LiveHome.idleUntil(() -> {
                idle(500);
                byte[] block = camera.microphone();
                return played.get() && isVoice(block, voice) && block.length > readSize;
            });

            screen.findViewById(R.id.btnMic).performClick();
            assertEquals(View.GONE, micLevel.getVisibility());
            Thread.sleep(700); // a second tap on a button within 600 ms is ignored
            activate.performClick();
            assertEquals(home.main.getString(R.string.INTERCOM_ACTIVATE), activate.getText().toString());
        }
    }

    private static boolean isVoice(byte[] pcm, short[] voice) {
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            if ((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8) != voice[i / 2 % voice.length]) {
                return false;
            }
        }
        return pcm.length > 0;
    }

    /** Job 50 (door): sliding the lock to its end unlocks the door on the hub and shows for how long. */
    @Test
    public void slidingTheLockUnlocksTheDoor() throws Exception {
        try (LiveHome home = LiveHome.open()) {
            View screen = openIntercom(home);
            SlideLockView lock = screen.findViewById(R.id.slideLockView);
            View knob = lock.findViewById(R.id.slideKnob);
            assertTrue("the lock is not laid out", lock.getWidth() > knob.getWidth());

            float y = lock.getHeight() / 2f;
            drag(lock, knob.getLeft() + knob.getWidth() / 2f, y, lock.getWidth(), y, 1);

            Message unlock = home.served("set_status", "device/" + FRONT_DOOR);
            JsonObject status = home.hub.data(unlock).getAsJsonArray("status").get(0).getAsJsonObject();
            assertEquals("core.access.door.unlock", status.get("attribute").getAsString());
            assertEquals("true", status.get("value").getAsString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.doorUnlockedPopup).getVisibility());
            assertEquals("Door unlocked for 5 seconds", text(screen, R.id.doorUnlockedLabel));
            // the hub stamps the unlock: the lock counts down to the end of its duration, when the hub locks again
            // (the stamp and the clock's correction are to the second, so the count may start at 6)
            assertTrue(texts(lock).toString(), texts(lock).stream().anyMatch(t -> t.matches("Door open for [1-6] s")));
            LiveHome.idleUntil(() -> !lock.isOpen());
            assertEquals("false", stored(FRONT_DOOR, DOOR_UNLOCK));
        }
    }

    private static View openIntercom(LiveHome home) {
        home.main.pushFragment(IntercomDetailsFragment.getInstance(FRONT_DOOR), false);
        idle(1000);
        return home.main.getCurrentFragment().getView();
    }
}
