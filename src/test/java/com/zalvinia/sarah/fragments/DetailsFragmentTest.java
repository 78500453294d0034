/*
 * Tests open a device's details screen the way a user does: the device list, then edit mode, then
 * a tap on the device. They rename and switch the device, slide brightness, tick a shade state,
 * pick a select value, and try a delete. Each result is checked on the screen and in the stored
 * attribute values through stored(device, attribute). home.sent and home.replies record what
 * reached the demo hub. Time is advanced with idle(ms), because both the slider's sending and the
 * row tap depend on elapsed time.
 */
package com.zalvinia.sarah.fragments;

import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.inner;
import static com.zalvinia.sarah.testing.DemoHome.slide;
import static com.zalvinia.sarah.testing.DemoHome.stored;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static com.zalvinia.sarah.testing.DemoHome.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.dialogs.SelectValueDialogFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahTickButton;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 33: the device details screen, opened from the device list in edit mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DetailsFragmentTest {

    /**
     * Device id of the inactive bedside light, which is listed first in the device list.
     */
    private static final int BEDSIDE_LIGHT = 19;

    @Rule
    public final DemoHome home = DemoHome.start();

    @Test
    public void renameAndSwitchADevice() {
        // Device 11 is the Reading lamp, with the switch on attribute 1 and brightness on
        // attribute 2.
        View view = details(11).getView();
        assertEquals("Reading lamp", text(view, R.id.textTitle));

        TextView name = view.findViewById(R.id.edit);
        name.setText("Desk lamp");
        // IME_ACTION_DONE commits the name as the keyboard's done key would. idle() lets the
        // rename finish before the switch is tapped.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        tap(view, R.id.toggle_button);

        assertEquals("Desk lamp", Utils.data().getDevice(11).getTitle());
        // Switching on stores "true" as attribute 1 of device 11.
        assertEquals("true", stored(11, 1));
        assertEquals("Desk lamp", text(view, R.id.textTitle));
    }

    @Test
    public void slidingANumberSendsTheLastValueOnce() {
        View view = details(11).getView();
        SeekBar brightness = view.findViewById(R.id.seekBar);

        // Slides to 55, waits 200 ms, then slides to 70. The label follows at once, but nothing
        // has been sent for attribute 2 yet. After 600 ms more, exactly one value goes out,
        // "70.0", and the earlier 55 never does.
        slide(brightness, 55);
        idle(200);
        slide(brightness, 70);
        assertEquals("70 %", text(view, R.id.value));
        assertTrue(home.sent(2).isEmpty());
        idle(600);

        assertEquals(Collections.singletonList("70.0"), home.sent(2));
        assertEquals(70, brightness.getProgress());
    }

    @Test
    public void shadeRowTicksTheStateAndOpens() {
        // Device 13's shade row holds two tick choices, Open and Close, of which one is ticked at
        // a time.
        View row = details(13).getView().findViewById(R.id.radioTick);
        SarahTickButton open = choice(row, "Open");
        SarahTickButton close = choice(row, "Close");
        assertTrue(close.getState());
        assertFalse(open.getState());

        tap(open);

        // Ticking Open stores "false" on attribute 5 of device 13 and unticks Close.
        assertEquals("false", stored(13, 5));
        assertTrue(open.getState());
        assertFalse(close.getState());
    }

    @Test
    public void anInactiveDeviceCanOnlyBeDeleted() {
        View view = details(BEDSIDE_LIGHT).getView();
        // An inactive device's switch is disabled, so only the delete button acts.
        assertFalse(view.findViewById(R.id.toggle_button).isEnabled());

        tap(view, R.id.btnDeleteDevice);

        // The demo hub cannot delete: the user is told so and the device stays.
        assertEquals(home.main.getString(R.string.DEMO_MODE_ALERT_TEXT), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertNotNull(Utils.data().getDevice(BEDSIDE_LIGHT));
    }

    @Test
    public void aSelectRowOpensItsValuePicker() {
        DetailsFragment details = details(17);
        // Row 3 of device 17 is a select row showing "Stage 2". Tapping it opens the picker, found
        // by its class's simple name in the details' child fragment manager.
        View row = tapDetailsRow(details, 3);
        assertEquals("Stage 2", text(row, R.id.value));
        SelectValueDialogFragment picker = (SelectValueDialogFragment) details.getChildFragmentManager()
                .findFragmentByTag(SelectValueDialogFragment.class.getSimpleName());

        ((NumberPicker) picker.getView().findViewById(R.id.valuePicker)).setValue(3);
        tap(picker.getView(), R.id.btnOk);

        // Picking 3 stores "3" on attribute 9 and relabels the row "Stage 3".
        assertEquals("3", stored(17, 9));
        assertEquals("Stage 3", text(row, R.id.value));
    }

    @Test
    public void aTapBesideTheFavouriteTickDoesNothing() {
        DetailsFragment details = details(17);
        // Row 1 tapped on its label side misses the favourite tick, so nothing is sent and the
        // details screen stays current.
        tapDetailsRow(details, 1);

        assertTrue(home.replies.isEmpty());
        assertEquals(details, home.main.getCurrentFragment());
    }

    /**
     * Edit mode has to be on before the device is tapped, because this route is how the details
     * screen is reached.
     */
    private DetailsFragment details(int deviceId) {
        home.openDeviceList();
        tap(home.devices.getView(), R.id.btnEdit);
        home.tapDevice(deviceId);
        return (DetailsFragment) home.main.getCurrentFragment();
    }

    /** A finger tap on the left (label) side of a row of the details list; returns the row. */
    private static View tapDetailsRow(DetailsFragment details, int index) {
        // inner() unwraps the listView container to its ListView, whose rows are addressed by
        // child index.
        ListView list = inner(details.getView().findViewById(R.id.listView));
        View row = list.getChildAt(index);
        // y is the row's vertical centre; x of 10 px keeps the touch on the row's left, label
        // side.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        // A 50 ms press keeps it a tap. The 700 ms after the release lets whatever the tap starts
        // appear before the caller checks.
        idle(50);
        touch(list, MotionEvent.ACTION_UP, 10, y);
        idle(700);
        return row;
    }

    private static SarahTickButton choice(View radioTick, String label) {
        // Looks at both choices, tickA and tickB, and returns the tick whose label matches. An
        // unknown label fails with an AssertionError.
        for (int id : new int[] {R.id.tickA, R.id.tickB}) {
            View choice = radioTick.findViewById(id);
            if (label.equals(text(choice, R.id.label))) {
                return choice.findViewById(R.id.tick);
            }
        }
        throw new AssertionError("no choice " + label);
    }
}
