package com.zalvinia.sarah.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zalvinia.sarah.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 26-32: each control dialog, opened from the device list, drives its device in the demo home. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlDialogsTest extends DemoDeviceScreen {

    @Test
    public void lightSwitchesOffAndTheDialogFollows() {
        LightDialogFragment dialog = open(10);
        View view = dialog.getView();
        assertEquals("Ceiling light: On", text(view, R.id.textTitle));
        assertEquals("OFF", text(view, R.id.buttonOnOff));

        click(view, R.id.buttonOnOff);

        assertEquals("false", stored(10, 1));
        assertEquals("Ceiling light: Off", text(view, R.id.textTitle));
        assertEquals("ON", text(view, R.id.buttonOnOff));
    }

    @Test
    public void longPressLightSwitchesOnAndDimsWhileHeld() {
        LongPressDialogFragment dialog = open(16);
        View view = dialog.getView();
        assertEquals("Kitchen light: Off", text(view, R.id.textTitle));

        click(view, R.id.buttonOn);
        assertEquals("true", stored(16, 1));
        assertEquals("Kitchen light: On", text(view, R.id.textTitle));

        View plus = view.findViewById(R.id.buttonPlus);
        touch(plus, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(plus, MotionEvent.ACTION_UP);
        click(view, R.id.buttonStop);

        assertEquals(Arrays.asList("longpress_start", "longpress_stop"), sent(6));
        assertEquals(Collections.singletonList(""), sent(8));
    }

    @Test
    public void shadeOpensAndMovesToAPosition() {
        ShadeDialogFragment dialog = open(13);
        View view = dialog.getView();
        assertEquals("Window blind: Closed", text(view, R.id.textTitle));
        assertEquals("100 %", text(view, R.id.textValue));

        click(view, R.id.buttonOpen);
        drag((SeekBar) view.findViewById(R.id.seekBar), 10);

        assertEquals("false", stored(13, 5));
        assertEquals(50f, Float.parseFloat(stored(13, 4)), 0f);
        assertEquals("Window blind: Open", text(view, R.id.textTitle));
        assertTrue(view.findViewById(R.id.buttonOpen).isSelected());
        assertEquals("50 %", text(view, R.id.textValue));
    }

    @Test
    public void fanChangesStageAndSwitchesOff() {
        FanDialogFragment dialog = open(17);
        View view = dialog.getView();
        assertEquals("Extractor fan: On", text(view, R.id.textTitle));
        assertEquals("Stage 2", text(view, R.id.textValue));

        drag((SeekBar) view.findViewById(R.id.seekBar), 3);
        click(view, R.id.buttonOnOff);

        assertEquals("3", stored(17, 9));
        assertEquals("false", stored(17, 34));
        assertEquals("Extractor fan: Off", text(view, R.id.textTitle));
        assertEquals("Stage 3", text(view, R.id.textValue));
    }

    @Test
    public void thermostatTargetGoesUpInSteps() {
        ClimateDialogFragment dialog = open(15);
        View view = dialog.getView();
        assertEquals("Thermostat", text(view, R.id.textTitle));
        assertTrue(text(view, R.id.textCurrent).endsWith("21.5 °C"));

        // Two quick taps show at once and go out as one change.
        click(view, R.id.buttonPlus);
        click(view, R.id.buttonPlus);
        assertEquals("22.5 °C", text(view, R.id.textValue));
        assertTrue(sent(10).isEmpty());
        idle(600);

        assertEquals(Collections.singletonList("22.5"), sent(10));
        assertEquals("22.5", stored(15, 10));
        assertEquals("22.5 °C", text(view, R.id.textValue));
    }

    @Test
    public void speakerShowsItsSourceAndSwitchesOff() {
        MultimediaDialogFragment dialog = open(14);
        View view = dialog.getView();
        assertEquals("Living room speaker: On", text(view, R.id.textTitle));
        assertEquals("201", text(view, R.id.textSource));

        click(view, R.id.buttonOnOff);

        assertEquals("false", stored(14, 34));
        assertEquals("Living room speaker: Off", text(view, R.id.textTitle));
        assertEquals("ON", text(view, R.id.buttonOnOff));
    }

    @Test
    public void routerSwitchesOff() {
        RouterDialogFragment dialog = open(22);
        View view = dialog.getView();
        assertEquals("WLAN router: On", text(view, R.id.textTitle));

        click(view, R.id.buttonOnOff);

        assertEquals("false", stored(22, 34));
        assertEquals("WLAN router: Off", text(view, R.id.textTitle));
        assertEquals("ON", text(view, R.id.buttonOnOff));
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(0);
    }

    /** A user drag: touch down, move to the position, lift; then the demo backend answers. */
    static void drag(SeekBar seekBar, int... positions) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        for (int position : positions) {
            seekBar.setProgress(position);
        }
        listener.onStopTrackingTouch(seekBar);
        idle(0);
    }
}
