/*
 * Opens each device control dialog from the demo home's device list, performs a user action, and
 * checks both the stored value and the dialog's own text. home.openDevice returns the dialog as
 * the type the caller assigns it to. stored(id, attribute) reads the demo store, and home.sent(n)
 * lists, in order, the values sent under that number. assertOnOffSwitchesOff covers the plain
 * on/off dialogs, whose button shows the action it would take next.
 */
package com.zalvinia.sarah.dialogs;

import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.press;
import static com.zalvinia.sarah.testing.DemoHome.slide;
import static com.zalvinia.sarah.testing.DemoHome.stored;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.testing.DemoHome;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 26-32: each control dialog, opened from the device list, drives its device in the demo home. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlDialogsTest {

    @Rule
    public final DemoHome home = DemoHome.start();

    @Test
    public void lightSwitchesOffAndTheDialogFollows() {
        // Device 10 starts on, so its button offers OFF.
        LightDialogFragment dialog = home.openDevice(10);
        View view = dialog.getView();
        assertEquals("Ceiling light: On", text(view, R.id.textTitle));
        assertEquals("OFF", text(view, R.id.buttonOnOff));

        assertOnOffSwitchesOff(view, 10, 1, "Ceiling light");
    }

    @Test
    public void longPressLightSwitchesOnAndDimsWhileHeld() {
        LongPressDialogFragment dialog = home.openDevice(16);
        View view = dialog.getView();
        assertEquals("Kitchen light: Off", text(view, R.id.textTitle));

        // buttonOn switches the light on at once: the stored value and the title both follow.
        tap(view, R.id.buttonOn);
        assertEquals("true", stored(16, 1));
        assertEquals("Kitchen light: On", text(view, R.id.textTitle));

        // Holding plus for 1000 ms and then tapping stop must send exactly the start and stop
        // values under 6 and a single empty value under 8.
        press(view.findViewById(R.id.buttonPlus), 1000);
        tap(view, R.id.buttonStop);

        assertEquals(Arrays.asList("longpress_start", "longpress_stop"), home.sent(6));
        assertEquals(Collections.singletonList(""), home.sent(8));
    }

    @Test
    public void shadeOpensAndMovesToAPosition() {
        ShadeDialogFragment dialog = home.openDevice(13);
        View view = dialog.getView();
        assertEquals("Window blind: Closed", text(view, R.id.textTitle));
        assertEquals("100 %", text(view, R.id.textValue));

        tap(view, R.id.buttonOpen);
        // A slider progress of 10 ends up as 50 both stored and shown, so slider progress and
        // displayed percentage are on different scales.
        slide((SeekBar) view.findViewById(R.id.seekBar), 10);

        assertEquals("false", stored(13, 5));
        assertEquals(50f, Float.parseFloat(stored(13, 4)), 0f);
        assertEquals("Window blind: Open", text(view, R.id.textTitle));
        // After opening, the open button is marked selected.
        assertTrue(view.findViewById(R.id.buttonOpen).isSelected());
        assertEquals("50 %", text(view, R.id.textValue));
    }

    @Test
    public void fanChangesStageAndSwitchesOff() {
        FanDialogFragment dialog = home.openDevice(17);
        View view = dialog.getView();
        assertEquals("Extractor fan: On", text(view, R.id.textTitle));
        assertEquals("Stage 2", text(view, R.id.textValue));

        // Progress 3 is stored under 9 as "3" and shown as "Stage 3".
        slide((SeekBar) view.findViewById(R.id.seekBar), 3);
        // Switching off afterwards keeps the stage: off is stored under 34 while the stage label
        // stays at 3.
        tap(view, R.id.buttonOnOff);

        assertEquals("3", stored(17, 9));
        assertEquals("false", stored(17, 34));
        assertEquals("Extractor fan: Off", text(view, R.id.textTitle));
        assertEquals("Stage 3", text(view, R.id.textValue));
    }

    @Test
    public void thermostatTargetGoesUpInSteps() {
        ClimateDialogFragment dialog = home.openDevice(15);
        View view = dialog.getView();
        assertEquals("Thermostat", text(view, R.id.textTitle));
        // Only the end is compared, since the current reading carries text before the temperature.
        assertTrue(text(view, R.id.textCurrent).endsWith("21.5 °C"));

        // Two quick taps show at once and go out as one change.
        tap(view, R.id.buttonPlus);
        tap(view, R.id.buttonPlus);
        // The display updates on every tap while nothing has been sent yet.
        assertEquals("22.5 °C", text(view, R.id.textValue));
        assertTrue(home.sent(10).isEmpty());
        // After 600 ms the pending change goes out once, as the single value 22.5, and the stored
        // and shown values agree.
        idle(600);

        assertEquals(Collections.singletonList("22.5"), home.sent(10));
        assertEquals("22.5", stored(15, 10));
        assertEquals("22.5 °C", text(view, R.id.textValue));
    }

    @Test
    public void speakerShowsItsSourceAndSwitchesOff() {
        MultimediaDialogFragment dialog = home.openDevice(14);
        View view = dialog.getView();
        assertEquals("Living room speaker: On", text(view, R.id.textTitle));
        // The source is shown as its raw stored text.
        assertEquals("201", text(view, R.id.textSource));

        assertOnOffSwitchesOff(view, 14, 34, "Living room speaker");
    }

    @Test
    public void routerSwitchesOff() {
        RouterDialogFragment dialog = home.openDevice(22);
        View view = dialog.getView();
        assertEquals("WLAN router: On", text(view, R.id.textTitle));

        assertOnOffSwitchesOff(view, 22, 34, "WLAN router");
    }

    /** A tap on the dialog's on/off button stores the device off, and the dialog shows it. */
    private static void assertOnOffSwitchesOff(View view, int deviceId, int attribute, String title) {
        tap(view, R.id.buttonOnOff);

        assertEquals("false", stored(deviceId, attribute));
        assertEquals(title + ": Off", text(view, R.id.textTitle));
        // Once off, the button offers ON.
        assertEquals("ON", text(view, R.id.buttonOnOff));
    }
}
