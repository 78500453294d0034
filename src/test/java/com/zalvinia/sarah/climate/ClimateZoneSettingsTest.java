package com.zalvinia.sarah.climate;

import static com.zalvinia.sarah.climate.ClimateZonesTest.BEDROOM_ZONE;
import static com.zalvinia.sarah.climate.ClimateZonesTest.IS_ECO;
import static com.zalvinia.sarah.climate.ClimateZonesTest.zoneValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.fragments.ClimateZoneOverviewFragment;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahRadioToggle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Job 40: a zone's settings page (name, mode toggle, target temperatures) in demo mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ClimateZoneSettingsTest {

    private static final int TIME_PROFILE = 14;
    private static final int COMFORT = 17;
    private static final int ECO = 18;

    private MainActivity main;
    private ListView rows;

    @Before
    public void openBedroomZone() {
        main = ClimateZonesTest.openClimate();
        StickyListHeadersListView zones = main.getCurrentFragment().getView().findViewById(R.id.listView);
        ClimateZonesTest.clickRow(zones, 0);
        ShadowLooper.idleMainLooper();
        ClimateZoneOverviewFragment overview = null;
        for (Fragment f : main.getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof ClimateZoneOverviewFragment) {
                overview = (ClimateZoneOverviewFragment) f;
            }
        }
        assertNotNull(overview);
        rows = (ListView) ((ViewGroup) overview.getView().findViewById(R.id.listView)).getChildAt(0);
    }

    @After
    public void leave() {
        Sarah.getInstance().removeListener(main);
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    /** The row whose label reads the given text (labels are upper case). */
    private View row(String label) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.label);
            if (text != null && label.equalsIgnoreCase(text.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void enter(View row, String text) {
        EditText edit = row.findViewById(R.id.edit);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void nameModeAndComfortTemperatureAreSetOnTheZone() {
        EditText comfort = row("Comfort temperature").findViewById(R.id.edit);
        assertEquals("21.5 °C", comfort.getText().toString());
        enter(row("Comfort temperature"), "22.5");
        assertEquals("22.5 °C", comfort.getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals("22.5", zoneValue(BEDROOM_ZONE, COMFORT));

        // Mode toggle: top is the time profile, bottom is eco.
        SarahRadioToggle modes = null;
        for (int i = 0; modes == null; i++) {
            modes = rows.getChildAt(i).findViewById(R.id.radioToggle);
        }
        modes.findViewById(R.id.toggleB).findViewById(R.id.toggle_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("true", zoneValue(BEDROOM_ZONE, IS_ECO));
        assertEquals("true", zoneValue(BEDROOM_ZONE, TIME_PROFILE));

        enter(row(main.getString(R.string.DEVICE_SETTINGS_NAME)), "Guest zone");
        ShadowLooper.idleMainLooper();
        Utils.data().invalidate();
        assertEquals("Guest zone", Utils.data().getDevice(BEDROOM_ZONE).getTitle());
    }

    @Test
    public void aValueOutOfRangeIsRefusedAndTheStoredValueComesBack() {
        enter(row("Eco temperature"), "35");
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertEquals("19.0 °C", ((EditText) row("Eco temperature").findViewById(R.id.edit)).getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals("19.0", zoneValue(BEDROOM_ZONE, ECO));
    }

    @Test
    public void editsMadeWhileABatchIsInFlightGoOutWithTheNextOne() {
        enter(row("Comfort temperature"), "23");
        // No reply yet: this edit waits in the queue until the first batch is answered.
        enter(row("Eco temperature"), "17.5");
        ShadowLooper.idleMainLooper();
        assertEquals("23", zoneValue(BEDROOM_ZONE, COMFORT));
        assertEquals("17.5", zoneValue(BEDROOM_ZONE, ECO));
    }
}
