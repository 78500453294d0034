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
import com.zalvinia.sarah.data.GetResponse;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.fragments.EnergyManagementChartFragment;
import com.zalvinia.sarah.fragments.EnergyManagementDevicesFragment;
import com.zalvinia.sarah.fragments.EnergyManagementMainFragment;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.Utils;

import java.util.Date;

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

    private static final int ENERGY = 4;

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
        home.main.popToRoot(false);
        home.close();
    }

    private View screen() {
        return home.main.getCurrentFragment().getView();
    }

    private ListView circuits() {
        return screen().findViewById(R.id.listView);
    }

    /** The hub's answer to a history request: the current power and two hourly values. */
    private static Message usage(Message request, String detail, double current) {
        long now = System.currentTimeMillis();
        JsonObject data = Utils.gson().fromJson("{'energy_usage':{'" + detail + "':{'current':" + current
                + ",'history':[{'energy_consumed':120.0},{'energy_consumed':80.0}]}}}", JsonObject.class);
        JsonObject details = data.getAsJsonObject("energy_usage").getAsJsonObject(detail);
        details.getAsJsonArray("history").get(0).getAsJsonObject().add("timestamp", Utils.gson().toJsonTree(new Date(now - 7200000)));
        details.getAsJsonArray("history").get(1).getAsJsonObject().add("timestamp", Utils.gson().toJsonTree(new Date(now - 3600000)));
        return LocalHub.reply(request, "get_response", Utils.gson().fromJson(data, GetResponse.class));
    }

    /** Job 44. */
    @Test
    public void theOverviewShowsMainPowerCircuitsAndSearchableDevices() throws Exception {
        assertEquals("1250.0", text(screen(), R.id.mainPowerText));
        assertEquals(3, circuits().getAdapter().getCount());
        View kitchen = circuits().getChildAt(0);
        assertEquals("Kitchen", text(kitchen, R.id.label));
        assertEquals("620", text(kitchen, R.id.watts));
        assertEquals("Heating", text(circuits().getChildAt(2), R.id.label));

        EnergyManagementDevicesFragment devices = null;
        for (Fragment f : home.main.getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof EnergyManagementDevicesFragment) {
                devices = (EnergyManagementDevicesFragment) f;
            }
        }
        assertNotNull(devices);
        StickyListHeadersListView list = devices.getView().findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) devices.getView().findViewById(R.id.searchEditText)).setText("Speaker");
        idleUntil(() -> list.getAdapter().getCount() == 1);
        idle();
        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        assertEquals("Living room speaker", text(rows.getChildAt(0), R.id.title));
    }

    /** Job 45: a circuit's history is asked for and shown; refresh asks again. */
    @Test
    public void aCircuitOpensItsHistoryChart() throws Exception {
        home.hub.answer("get", "service/" + ENERGY, request -> usage(request, "usage_circuit_detail", 615.5));
        ListView list = circuits();
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertTrue(home.main.getCurrentFragment() instanceof EnergyManagementChartFragment);
        assertEquals("Kitchen", text(screen(), R.id.topLabel));

        Message request = home.hub.awaitRequest("get", "service/" + ENERGY, 5000);
        assertNotNull(request);
        JsonObject params = home.hub.data(request).getAsJsonObject("params");
        assertEquals(1, params.get("circuit_id").getAsInt());
        Date begin = Utils.gson().fromJson(params.get("begin"), Date.class);
        Date end = Utils.gson().fromJson(params.get("end"), Date.class);
        assertTrue(begin.before(end));
        idleUntil(() -> "615.5".equals(text(screen(), R.id.mainPowerText)));
        assertEquals(View.GONE, screen().findViewById(R.id.whiteProgressBox).getVisibility());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.chartContainer).getVisibility());

        home.hub.answer("get", "service/" + ENERGY, r -> usage(r, "usage_circuit_detail", 99.0));
        screen().findViewById(R.id.btnRefresh).performClick();
        assertEquals(View.VISIBLE, screen().findViewById(R.id.whiteProgressBox).getVisibility());
        assertNotNull(home.hub.awaitRequest("get", "service/" + ENERGY, 5000));
        idleUntil(() -> "99.0".equals(text(screen(), R.id.mainPowerText)));
        assertEquals(View.GONE, screen().findViewById(R.id.whiteProgressBox).getVisibility());
    }
}
