/*
 * Checks the timing rules behind the light and long-press dialogs in the demo home. Brightness
 * moves during a drag are held back so that only the latest value goes out, once per answer. The
 * colour dialog stores its three parts as one semicolon-separated string. A short press on a
 * long-press button sends a single step. The drag is simulated by calling the seek bar's listener
 * directly, so onStartTrackingTouch and onStopTrackingTouch bracket the setProgress calls the way
 * a finger would.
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
import static org.robolectric.Shadows.shadowOf;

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

/** The rules under jobs 26-27: the throttled light sliders and the long-press start/stop sequence. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlRulesTest {

    @Rule
    public final DemoHome home = DemoHome.start();

    @Test
    public void aBrightnessDragSendsItsLatestValueOncePerAnswer() {
        View view = home.openDevice(11).getView();
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        // Robolectric's shadow exposes the listener the dialog installed on the seek bar.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();

        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        idle(100);
        seekBar.setProgress(60);
        idle(100);
        seekBar.setProgress(70);
        // 200 ms and three moves into the drag, nothing has been sent yet.
        assertTrue(home.sent(2).isEmpty());
        idle(600);
        // After 600 ms more, only the latest move, 70, has gone out; 50 and 60 were never sent.
        assertEquals(Collections.singletonList("70"), home.sent(2));
        // The answer does not move the slider under the finger, and the next move is sent again.
        assertEquals(70, seekBar.getProgress());
        seekBar.setProgress(80);
        idle(600);
        listener.onStopTrackingTouch(seekBar);

        // The move made after the answer, 80, goes out as its own send, giving exactly 70 then 80.
        assertEquals(Arrays.asList("70", "80"), home.sent(2));
        assertEquals("80", stored(11, 2));
        assertEquals("80", text(view, R.id.textValue));
    }

    @Test
    public void aHueDragSendsTheWholeColour() {
        View view = home.openDevice(12).getView();
        SeekBar value = view.findViewById(R.id.seekBar);
        // Sliding the main bar to 40 changes only the last part, giving "30;80;40".
        slide(value, 40);
        idle(600);
        assertEquals("30;80;40", stored(12, 3));
        // The dialog rebuilt on the answer keeps the new value, and the hue drag sends it along.
        assertEquals(40, value.getProgress());

        slide((SeekBar) view.findViewById(R.id.seekBarHue), 120);
        idle(600);

        // The hue drag replaces the first part, 30 becoming 120, and keeps 80 and 40 from the
        // earlier answer.
        assertEquals("120;80;40", stored(12, 3));
    }

    @Test
    public void aShortTapStepsOnceAndAReleaseBeforeTheDelayStartsNothing() {
        // A 900 ms press on minus, then a further second of idling, must send exactly one empty
        // value under 7.
        press(home.openDevice(16).getView().findViewById(R.id.buttonMinus), 900);
        idle(1000);

        assertEquals(Collections.singletonList(""), home.sent(7));
    }

    @Test
    public void aLongPressShadeOpensWithFalse() {
        View view = home.openDevice(20).getView();
        assertEquals("Bedroom shutter: Closed", text(view, R.id.textTitle));
        // On this long-press shade, the on button is labelled "Open".
        assertEquals("Open", text(view, R.id.buttonOn));

        tap(view, R.id.buttonOn);

        // Opening stores false under 5, the same attribute the blind in DeviceControlDialogsTest
        // sets to false when opened.
        assertEquals("false", stored(20, 5));
        assertEquals("Bedroom shutter: Open", text(view, R.id.textTitle));
    }
}
