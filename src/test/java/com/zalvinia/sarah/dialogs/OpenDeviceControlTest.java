/*
 * Checks which screen a device tap leads to, depending on the device's type. Demo device ids are
 * mapped to the dialog class each should open, with the type names as comments, and each is opened
 * in turn. A device with no control dialog gets its details: pushed as a fragment by default, or
 * shown as a DetailsDialogFragment once the display mode is 2. An inactive device gets an error
 * dialog whose settings button leads to those details. The dialogs live in the child fragment
 * manager of home.devices, which shownDialogs counts.
 */
package com.zalvinia.sarah.dialogs;

import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.fragments.DetailsFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 25: a tap on a device opens the control that its type calls for (SarahFragment.showDeviceDialog). */
@RunWith(RobolectricTestRunner.class)
public class OpenDeviceControlTest {

    @Rule
    public final DemoHome home = DemoHome.start();

    @Test
    public void eachDeviceTypeOpensItsOwnControl() {
        // LinkedHashMap keeps insertion order, so the devices open in the order listed and the
        // router is opened last.
        Map<Integer, Class<?>> controls = new LinkedHashMap<>();
        controls.put(10, LightDialogFragment.class);      // light
        controls.put(11, LightDialogFragment.class);      // light_dimmable
        controls.put(12, LightDialogFragment.class);      // light_hsv
        controls.put(13, ShadeDialogFragment.class);      // shade_blind
        controls.put(14, MultimediaDialogFragment.class); // sonos
        controls.put(15, ClimateDialogFragment.class);    // thermostat
        controls.put(16, LongPressDialogFragment.class);  // light_dimmable_longpress
        controls.put(17, FanDialogFragment.class);        // fan_3
        controls.put(20, LongPressDialogFragment.class);  // shade_longpress
        controls.put(22, RouterDialogFragment.class);     // wlan_router
        for (Map.Entry<Integer, Class<?>> control : controls.entrySet()) {
            SarahDialogFragment dialog = home.openDevice(control.getKey());
            // Compares exact classes, so a subclass of the expected dialog would fail.
            assertEquals(control.getValue(), dialog.getClass());
            String title = Utils.data().getDevice(control.getKey()).getTitle();
            // Each title begins with the device's title from the data; whatever status text
            // follows is not checked.
            assertTrue(text(dialog.getView(), R.id.textTitle).startsWith(title));
        }
        // The dialog of the previous tap was closed each time.
        assertEquals(1, shownDialogs());

        // Any other type (a door contact) gets the details screen, pushed in portrait.
        home.tapDevice(18);
        // The cast fails the test if the current fragment is not a DetailsFragment.
        DetailsFragment details = (DetailsFragment) home.main.getCurrentFragment();
        assertEquals("Terrace door", text(details.getView(), R.id.textTitle));
    }

    @Test
    public void anInactiveDeviceShowsWhyInsteadOfItsControl() {
        // Device 19 gets an ErrorDialogFragment rather than its control.
        ErrorDialogFragment dialog = home.openDevice(19);

        assertEquals("Bedside light: inactive", text(dialog.getView(), R.id.textTitle));
        // Its settings lead to the details, where an inactive device can be deleted.
        tap(dialog.getView(), R.id.buttonSettings);
        DetailsFragment details = (DetailsFragment) home.main.getCurrentFragment();
        // The details of an inactive device include the delete button.
        assertTrue(details.getView().findViewById(R.id.btnDeleteDevice) != null);
        // The error dialog is removed once the details open.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void inLandscapeSettingsLeadFromControlToDetailsAndBack() {
        // Display mode 2 is the landscape path named by the test: details open as a dialog inside
        // the devices screen's child fragment manager.
        Settings.getInstance().setDisplayMode(2);
        LightDialogFragment light = home.openDevice(10);

        tap(light.getView(), R.id.buttonSettings);
        // The details dialog is found by its class name, used as its tag.
        DetailsDialogFragment details = (DetailsDialogFragment) home.devices.getChildFragmentManager()
                .findFragmentByTag(DetailsDialogFragment.class.getName());
        assertEquals("Ceiling light", text(details.getView(), R.id.textTitle));
        assertFalse(light.isAdded());

        tap(details.getView(), R.id.buttonSettings);
        // Settings on the details reopen the control, tagged with the device id as a string, "10".
        assertTrue(home.devices.getChildFragmentManager().findFragmentByTag("10") instanceof LightDialogFragment);
        assertFalse(details.isAdded());

        // A device without a control dialog opens its details, which then offer no way to one.
        DetailsDialogFragment door = home.openDevice(18);
        assertEquals("Terrace door", text(door.getView(), R.id.textTitle));
        // The door's details hide the settings button, since there is no control dialog to return
        // to.
        assertEquals(View.GONE, door.getView().findViewById(R.id.buttonSettings).getVisibility());
    }

    /**
     * Counts only control dialogs still added to the devices child manager; fragments listed but
     * no longer added are not counted.
     */
    private int shownDialogs() {
        int count = 0;
        for (Fragment fragment : home.devices.getChildFragmentManager().getFragments()) {
            if (fragment instanceof SarahDialogFragment && fragment.isAdded()) {
                count++;
            }
        }
        return count;
    }
}
