package com.zalvinia.sarah.climate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.fragments.ClimateFragment;
import com.zalvinia.sarah.fragments.ClimateZoneDetailsFragment;
import com.zalvinia.sarah.fragments.ClimateZonesFragment;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Job 39: the climate zones overview in demo mode, its "all eco" / "all comfort" buttons and a zone tap. */
@RunWith(RobolectricTestRunner.class)
public class ClimateZonesTest {

    static final int BEDROOM_ZONE = 21;
    static final int LIVING_ZONE = 25;
    static final int IS_ECO = 15;

    private MainActivity main;

    /** Demo home loaded, MainActivity started and the Menu's climate service opened. */
    static MainActivity openClimate() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.openService(Utils.data().getService("climate"));
        ShadowLooper.idleMainLooper();
        return main;
    }

    static String zoneValue(int zone, int attribute) {
        Utils.data().invalidate();
        return Utils.data().getDevice(zone).getValue(attribute);
    }

    /** A tap on row i of a sticky-header list (its first child is the wrapped ListView). */
    static void clickRow(StickyListHeadersListView list, int i) {
        ListView rows = (ListView) list.getChildAt(0);
        rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
    }

    @Before
    public void open() {
        main = openClimate();
    }

    @After
    public void leave() {
        Sarah.getInstance().removeListener(main);
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    @Test
    public void allEcoSwitchesEveryZoneAndATapOpensTheZone() {
        assertTrue(main.getCurrentFragment() instanceof ClimateFragment);
        View screen = main.getCurrentFragment().getView();
        StickyListHeadersListView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());

        screen.findViewById(R.id.allEco).performClick();
        View box = screen.findViewById(R.id.progress_box);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(main.getString(R.string.CLIMATE_ALL_ECO_MESSAGE),
                ((TextView) box.findViewById(R.id.label_loading)).getText().toString());

        ShadowLooper.idleMainLooper();
        assertEquals("true", zoneValue(BEDROOM_ZONE, IS_ECO));
        assertEquals("true", zoneValue(LIVING_ZONE, IS_ECO));
        assertEquals(main.getString(R.string.GENERAL_BTN_DONE),
                ((TextView) box.findViewById(R.id.label_loading)).getText().toString());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, box.getVisibility());

        // Rows are sorted by title: "Bedroom zone" before "Living room zone".
        clickRow(list, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getCurrentFragment() instanceof ClimateZoneDetailsFragment);
        assertEquals(BEDROOM_ZONE, main.getCurrentFragment().getArguments().getInt("zone_id"));
        assertEquals("Bedroom zone", ((TextView) main.getCurrentFragment().getView().findViewById(R.id.title)).getText().toString());
    }
}
