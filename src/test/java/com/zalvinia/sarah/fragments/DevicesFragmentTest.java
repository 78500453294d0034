/*
 * Tests open the demo home's device list and read it back as adapter item ids (rows) and sticky
 * header texts (header). They check the order by trade, search filtering, and deleting in edit
 * mode. Filtering finishes on another thread, so the search check polls with idleUntil instead of
 * asserting right away.
 */
package com.zalvinia.sarah.fragments;

import static com.zalvinia.sarah.testing.DemoHome.idleUntil;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Job 34: the device list by trade (menu "Trades"), its search and its edit mode. */
@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {

    /**
     * Device id of the inactive bedside light, which heads the list in its own section.
     */
    private static final int BEDSIDE_LIGHT = 19;

    @Rule
    public final DemoHome home = DemoHome.start();

    @Test
    public void devicesAreListedByTradeAndFoundBySearch() throws InterruptedException {
        home.openDeviceList();
        // The inactive bedside light, then lights, shades, climate, multimedia, security, network, cameras; by
        // title within a trade.
        assertEquals(Arrays.asList(19, 10, 12, 16, 11, 20, 13, 21, 17, 25, 15, 14, 18, 22, 23, 24, 9), rows());
        // header(i) is the header of row i. Row 0 is the inactive light, rows 1 to 4 are lights
        // (10, 12, 16, 11), and row 5 (device 20) starts the shades.
        assertEquals("LIGHTS", header(1));
        assertEquals("SHADES", header(5));

        // The list's search thread filters, then the main thread shows it.
        ((EditText) home.devices.getView().findViewById(R.id.searchEditText)).setText("Kitchen");

        // The kitchen light by its title, the fan by its room.
        idleUntil(() -> rows().equals(Arrays.asList(16, 17)));
    }

    @Test
    public void inactiveDevicesComeFirstAndCanBeDeletedInEditMode() {
        home.openDeviceList();
        assertEquals(BEDSIDE_LIGHT, (int) rows().get(0));
        // The inactive section's header is GENERAL_ERROR_TITLE in upper case.
        assertEquals(home.main.getString(R.string.GENERAL_ERROR_TITLE).toUpperCase(), header(0));

        tap(home.devices.getView(), R.id.btnEdit);
        // In edit mode the button reads Done.
        assertEquals(home.main.getString(R.string.GENERAL_BTN_DONE), text(home.devices.getView(), R.id.btnEdit));
        // A fresh view for row 0 is built from the adapter, and its icon, the delete action in
        // edit mode, is tapped.
        tap(home.deviceRows().getAdapter().getView(0, null, home.deviceRows()), R.id.icon);

        // The demo hub answers the delete with its alert; the device stays listed.
        Message reply = home.replies.get(home.replies.size() - 1);
        assertTrue(reply.isError());
        assertNotNull(Utils.data().getDevice(BEDSIDE_LIGHT));
        assertEquals(BEDSIDE_LIGHT, (int) rows().get(0));
    }

    /**
     * Reads item ids from the adapter rather than the laid-out children, so it includes rows
     * beyond the screen.
     */
    private List<Integer> rows() {
        List<Integer> ids = new ArrayList<>();
        ListView list = home.deviceRows();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add((int) list.getAdapter().getItemId(i));
        }
        return ids;
    }

    private String header(int position) {
        StickyListHeadersListView list = home.devices.getView().findViewById(R.id.listView);
        // Asks the adapter to build the header view for a row position and returns its title text.
        return text(list.getAdapter().getHeaderView(position, null, list), R.id.title);
    }
}
