/*
 * Tests the climate zones overview in the demo home: the all-eco button, its progress box, and a
 * tap into a zone. It also provides the steps that ClimateZoneSettingsTest reuses. openClimate
 * opens the climate service and waits; openBedroomZone taps the first overview row and returns the
 * screen it opens. The ids are package-private so the settings test reads the same stored
 * attributes.
 */
package com.zalvinia.sarah.climate;

import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.inner;
import static com.zalvinia.sarah.testing.DemoHome.stored;
import static com.zalvinia.sarah.testing.DemoHome.tapItem;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.fragments.ClimateFragment;
import com.zalvinia.sarah.fragments.ClimateZoneDetailsFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Job 39: the climate zones overview in demo mode, its "all eco" / "all comfort" buttons and a zone tap. */
@RunWith(RobolectricTestRunner.class)
public class ClimateZonesTest {

    /**
     * Device ids of the two demo zones, plus the zone attribute that stored() reads to check eco
     * mode.
     */
    static final int BEDROOM_ZONE = 21;
    static final int LIVING_ZONE = 25;
    static final int IS_ECO = 15;

    @Rule
    public final DemoHome home = DemoHome.start();

    /** Opens the Menu's climate service: the zones overview. */
    static void openClimate(MainActivity main) {
        // The service is looked up by its "climate" key. idle() lets the switch finish before
        // callers read the current fragment.
        main.openService(Utils.data().getService("climate"));
        idle();
    }

    /** Taps the overview's first zone (rows sorted by title: the bedroom zone); returns the zone's screen. */
    static SarahFragment openBedroomZone(MainActivity main) {
        // Relies on row order: child 0 must be the bedroom zone, so a change in sorting or demo
        // data changes which zone opens.
        tapItem(inner(main.getCurrentFragment().getView().findViewById(R.id.listView)).getChildAt(0));
        return main.getCurrentFragment();
    }

    @Before
    public void open() {
        openClimate(home.main);
    }

    @Test
    public void allEcoSwitchesEveryZoneAndATapOpensTheZone() {
        MainActivity main = home.main;
        assertTrue(main.getCurrentFragment() instanceof ClimateFragment);
        View screen = main.getCurrentFragment().getView();
        StickyListHeadersListView list = screen.findViewById(R.id.listView);
        // The demo home has exactly two zones.
        assertEquals(2, list.getAdapter().getCount());

        screen.findViewById(R.id.allEco).performClick();
        View box = screen.findViewById(R.id.progress_box);
        // The progress box appears on the click itself, before any answer, showing the all-eco
        // message.
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(main.getString(R.string.CLIMATE_ALL_ECO_MESSAGE), text(box, R.id.label_loading));

        // Once the answers are in, both zones are stored as eco and the box switches to the done
        // label.
        idle();
        assertEquals("true", stored(BEDROOM_ZONE, IS_ECO));
        assertEquals("true", stored(LIVING_ZONE, IS_ECO));
        assertEquals(main.getString(R.string.GENERAL_BTN_DONE), text(box, R.id.label_loading));
        // The box stays up after completion and hides only after a further second.
        idle(1000);
        assertEquals(View.GONE, box.getVisibility());

        openBedroomZone(main);
        assertTrue(main.getCurrentFragment() instanceof ClimateZoneDetailsFragment);
        // The zone screen receives the zone id through its "zone_id" argument.
        assertEquals(BEDROOM_ZONE, main.getCurrentFragment().getArguments().getInt("zone_id"));
        assertEquals("Bedroom zone", text(main.getCurrentFragment().getView(), R.id.title));
    }
}
