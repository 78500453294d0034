/*
 * Runs the energy screens against LiveHome, which pairs the app with a hub the test can inspect.
 * home.hub.awaitRequest waits for a request the app sends, and home.hub.data reads its payload.
 * openEnergy opens the energy service before each test, and close pops back to the root and closes
 * the home afterwards. Waits use idleUntil with a condition, because answers arrive asynchronously
 * rather than within a fixed idle. assertLineAcross reads the chart's private history by
 * reflection and checks that it spans the requested begin and end at a constant value.
 */
package com.zalvinia.sarah.energy;

import static com.zalvinia.sarah.testing.LiveHome.idle;
import static com.zalvinia.sarah.testing.LiveHome.idleUntil;
import static com.zalvinia.sarah.testing.LiveHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.EnergyUsageItem;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.fragments.EnergyManagementChartFragment;
import com.zalvinia.sarah.fragments.EnergyManagementDevicesFragment;
import com.zalvinia.sarah.fragments.EnergyManagementMainFragment;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.EnergyManagementChartView;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 44-45: energy overview and history chart against the live backend and a local hub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class EnergyTest {

    /**
     * Used in the request path the hub waits for: "service/" + ENERGY gives "service/4".
     */
    private static final int ENERGY = 4;

    /**
     * Created in openEnergy for each test and closed in close().
     */
    private LiveHome home;

    @Before
    public void openEnergy() throws Exception {
        home = LiveHome.open();
        home.main.openService(Utils.data().getService("energy"));
        idle();
        assertTrue(home.main.getCurrentFragment() instanceof EnergyManagementMainFragment);
    }

    @After
    public void close() {
        // Pops back to the root first, so no energy fragment is current when the home is closed.
        home.main.popToRoot(false);
        home.close();
    }

    /**
     * The current fragment changes as the tests navigate, so screen() and circuits() look it up on
     * every call instead of keeping it.
     */
    private View screen() {
        return home.main.getCurrentFragment().getView();
    }

    private ListView circuits() {
        return screen().findViewById(R.id.listView);
    }

    /** Job 44. */
    @Test
    public void theOverviewShowsMainPowerCircuitsAndSearchableDevices() throws Exception {
        // Main power is shown as the text of a double, "1250.0".
        assertEquals("1250.0", text(screen(), R.id.mainPowerText));
        assertEquals(3, circuits().getAdapter().getCount());
        // These checks depend on row order: child 0 must be Kitchen and child 2 Heating.
        View kitchen = circuits().getChildAt(0);
        assertEquals("Kitchen", text(kitchen, R.id.label));
        assertEquals("620", text(kitchen, R.id.watts));
        assertEquals("Heating", text(circuits().getChildAt(2), R.id.label));

        EnergyManagementDevicesFragment devices = devices();
        StickyListHeadersListView list = devices.getView().findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) devices.getView().findViewById(R.id.searchEditText)).setText("Speaker");
        idleUntil(() -> list.getAdapter().getCount() == 1);
        idle();
        // StickyListHeadersListView wraps each item view, so the title is read from the wrapper's
        // first child.
        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        assertEquals("Living room speaker", text(rows.getChildAt(0), R.id.title));
    }

    /** Job 45: a circuit's history is asked for and shown; refresh asks again; a device's history. */
    @Test
    public void aCircuitOpensItsHistoryChart() throws Exception {
        ListView list = circuits();
        // Clicking the first circuit, Kitchen, opens its chart.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertTrue(home.main.getCurrentFragment() instanceof EnergyManagementChartFragment);
        assertEquals("Kitchen", text(screen(), R.id.topLabel));

        Message request = home.hub.awaitRequest("get", "service/" + ENERGY, 5000);
        assertNotNull(request);
        // The chart asks for the Kitchen circuit's history with circuit_id 1 in its params.
        assertEquals(1, home.hub.data(request).getAsJsonObject("params").get("circuit_id").getAsInt());
        idleUntil(() -> "620.0".equals(text(screen(), R.id.mainPowerText))); // the circuit's consumption in the home
        assertLineAcross(request, 620);
        // Once the answer is drawn, the progress box is hidden and the chart container is shown.
        assertEquals(View.GONE, screen().findViewById(R.id.whiteProgressBox).getVisibility());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.chartContainer).getVisibility());

        screen().findViewById(R.id.btnRefresh).performClick();
        // Refresh shows the progress box at once and sends a new request; the test then waits for
        // the box to hide again.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.whiteProgressBox).getVisibility());
        assertNotNull(home.hub.awaitRequest("get", "service/" + ENERGY, 5000));
        idleUntil(() -> screen().findViewById(R.id.whiteProgressBox).getVisibility() == View.GONE);

        // a device's history: the consumption the home shows for it (the dashboard's top devices)
        home.main.popCurrentFragment(false);
        idle();
        StickyListHeadersListView devices = devices().getView().findViewById(R.id.listView);
        LiveHome.tapRow(devices, "Extractor fan");
        assertEquals("Extractor fan", text(screen(), R.id.topLabel));
        request = home.hub.awaitRequest("get", "service/" + ENERGY, 5000);
        // A device's chart sends device_id instead of circuit_id: 17 for the extractor fan.
        assertEquals(17, home.hub.data(request).getAsJsonObject("params").get("device_id").getAsInt());
        idleUntil(() -> "180.0".equals(text(screen(), R.id.mainPowerText)));
        assertLineAcross(request, 180);
        // a pinch ends in a request for the range then shown: a day, a week
        EnergyManagementChartFragment chart = (EnergyManagementChartFragment) home.main.getCurrentFragment();
        for (long days : new long[]{1, 7}) {
            Date now = new Date();
            // Calls requestDataRefresh directly with the range a pinch would end on: first the
            // last 1 day, then the last 7, both ending now. The drawn line must cover each range
            // exactly.
            chart.requestDataRefresh(new Date(now.getTime() - TimeUnit.DAYS.toMillis(days)), now, true);
            request = home.hub.awaitRequest("get", "service/" + ENERGY, 5000);
            idleUntil(() -> screen().findViewById(R.id.whiteProgressBox).getVisibility() == View.GONE);
            assertLineAcross(request, 180);
        }
    }

    /** The chart, once the answer to that request is in, draws a line at those watts from its begin to its end. */
    @SuppressWarnings("unchecked")
    private void assertLineAcross(Message request, double watts) throws Exception {
        JsonObject params = home.hub.data(request).getAsJsonObject("params");
        // Begin and end are parsed with the app's own Gson, so they match the dates it serialised
        // into the request.
        Date begin = Utils.gson().fromJson(params.get("begin"), Date.class);
        Date end = Utils.gson().fromJson(params.get("end"), Date.class);
        // history is private, so the test depends on the field keeping that name.
        Field points = EnergyManagementChartView.class.getDeclaredField("history"); // drawn from each point to the next
        points.setAccessible(true);
        List<EnergyUsageItem> line = (List<EnergyUsageItem>) points.get(screen().findViewById(R.id.chart));
        // A line needs at least two points; the failure message includes the count.
        assertTrue(line.size() + " points", line.size() >= 2);
        // Times are compared in whole seconds (milliseconds / 1000), so 12345 ms and 12999 ms both
        // give 12 and sub-second differences do not fail.
        assertEquals(begin.getTime() / 1000, line.get(0).getTimestamp().getTime() / 1000);
        assertEquals(end.getTime() / 1000, line.get(line.size() - 1).getTimestamp().getTime() / 1000);
        for (EnergyUsageItem point : line) {
            // Every point must carry the same watts within 0.001, which makes the line flat.
            assertEquals(watts, point.getEnergyConsumed(), 0.001);
        }
    }

    /**
     * Searches the current fragment's children for the device list and fails with an
     * AssertionError if it is not there.
     */
    private EnergyManagementDevicesFragment devices() {
        for (Fragment f : home.main.getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof EnergyManagementDevicesFragment) {
                return (EnergyManagementDevicesFragment) f;
            }
        }
        throw new AssertionError("no devices list");
    }
}
