/*
 * Checks, against the demo home, that edits on the bedroom zone's settings rows reach the stored
 * zone attributes. Before every test, openBedroomZone opens the climate service, taps the bedroom
 * zone and keeps the list of its ClimateZoneOverviewFragment child in rows. The helpers row and
 * enter then find a row by its label and type a value into its edit field, ending with the IME
 * done action. Stored values are read back only after idle(), because the changes go out
 * asynchronously.
 */
package com.zalvinia.sarah.climate;

import static com.zalvinia.sarah.climate.ClimateZonesTest.BEDROOM_ZONE;
import static com.zalvinia.sarah.climate.ClimateZonesTest.IS_ECO;
import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.inner;
import static com.zalvinia.sarah.testing.DemoHome.shownRow;
import static com.zalvinia.sarah.testing.DemoHome.stored;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.fragments.ClimateZoneOverviewFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahRadioToggle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 40: a zone's settings page (name, mode toggle, target temperatures) in demo mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ClimateZoneSettingsTest {

    /**
     * Zone attribute ids, passed with BEDROOM_ZONE to stored(), which returns the stored value as
     * a string.
     */
    private static final int TIME_PROFILE = 14;
    private static final int COMFORT = 17;
    private static final int ECO = 18;

    @Rule
    public final DemoHome home = DemoHome.start();
    /**
     * Inner list of the zone's overview fragment. It is set again before every test and shared by
     * row() and the mode-toggle scan.
     */
    private ListView rows;

    @Before
    public void openBedroomZone() {
        ClimateZonesTest.openClimate(home.main);
        // The zone screen hosts child fragments, and the overview is picked out by type. If
        // several match, the last one wins.
        ClimateZoneOverviewFragment overview = null;
        for (Fragment f : ClimateZonesTest.openBedroomZone(home.main).getChildFragmentManager().getFragments()) {
            if (f instanceof ClimateZoneOverviewFragment) {
                overview = (ClimateZoneOverviewFragment) f;
            }
        }
        // Fails here with a clear assertion if the zone screen has no overview child, rather than
        // with a null pointer on the next line.
        assertNotNull(overview);
        rows = inner(overview.getView().findViewById(R.id.listView));
    }

    /** The row whose label reads the given text (labels are upper case). */
    private View row(String label) {
        // Looks the row up through DemoHome.shownRow, matching the text of its R.id.label view.
        return shownRow(rows, R.id.label, label);
    }

    /**
     * Sets the text and then fires the done action, the same path a keyboard's done key takes.
     * Every edit in these tests goes through this helper.
     */
    private static void enter(View row, String text) {
        EditText edit = row.findViewById(R.id.edit);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void nameModeAndComfortTemperatureAreSetOnTheZone() {
        EditText comfort = row("Comfort temperature").findViewById(R.id.edit);
        // Before any edit, the field shows the demo zone's comfort value with one decimal and the
        // unit.
        assertEquals("21.5 °C", comfort.getText().toString());
        enter(row("Comfort temperature"), "22.5");
        // The field shows the reformatted value right away, before anything has been stored.
        assertEquals("22.5 °C", comfort.getText().toString());
        idle();
        // After idle, the store holds the bare number without the unit.
        assertEquals("22.5", stored(BEDROOM_ZONE, COMFORT));

        // Mode toggle: top is the time profile, bottom is eco.
        SarahRadioToggle modes = null;
        // Scans the visible children from the top until one contains the radio toggle. If none
        // does, getChildAt runs past the end, returns null and the test fails with an exception.
        for (int i = 0; modes == null; i++) {
            modes = rows.getChildAt(i).findViewById(R.id.radioToggle);
        }
        // toggleB is the bottom, eco half of the toggle. After the tap, both IS_ECO and
        // TIME_PROFILE are expected to read "true".
        tap(modes.findViewById(R.id.toggleB), R.id.toggle_button);
        assertEquals("true", stored(BEDROOM_ZONE, IS_ECO));
        assertEquals("true", stored(BEDROOM_ZONE, TIME_PROFILE));

        // The name row's label comes from a string resource, not a literal like the temperature
        // rows.
        enter(row(home.main.getString(R.string.DEVICE_SETTINGS_NAME)), "Guest zone");
        idle();
        // The data is invalidated before the read, so the title checked is the one fetched after
        // the rename.
        Utils.data().invalidate();
        assertEquals("Guest zone", Utils.data().getDevice(BEDROOM_ZONE).getTitle());
    }

    @Test
    public void aValueOutOfRangeIsRefusedAndTheStoredValueComesBack() {
        // 35 is refused: an error dialog must be showing right after the entry.
        enter(row("Eco temperature"), "35");
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        // The field falls back to the stored 19.0 °C instead of keeping the typed 35.
        assertEquals("19.0 °C", text(row("Eco temperature"), R.id.edit));
        idle();
        // Even after the queue drains, the stored eco value is unchanged.
        assertEquals("19.0", stored(BEDROOM_ZONE, ECO));
    }

    @Test
    public void editsMadeWhileABatchIsInFlightGoOutWithTheNextOne() {
        // Starts the first batch, whose reply only arrives when idle() runs.
        enter(row("Comfort temperature"), "23");
        // No reply yet: this edit waits in the queue until the first batch is answered.
        enter(row("Eco temperature"), "17.5");
        // A single idle() is enough for both edits: the queued one goes out once the first batch
        // is answered, and both values end up stored.
        idle();
        assertEquals("23", stored(BEDROOM_ZONE, COMFORT));
        assertEquals("17.5", stored(BEDROOM_ZONE, ECO));
    }
}
