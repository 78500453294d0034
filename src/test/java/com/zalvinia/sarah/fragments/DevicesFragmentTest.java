package com.zalvinia.sarah.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.dialogs.DemoDeviceScreen;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Job 34: the device list by trade (menu "Trades"), its search and its edit mode. */
@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest extends DemoDeviceScreen {

    @Test
    public void devicesAreListedByTradeAndFoundBySearch() throws InterruptedException {
        openDeviceList();
        // Lights, shades, climate, multimedia, security, network, cameras; by title within a trade.
        assertEquals(Arrays.asList(19, 10, 12, 16, 11, 20, 13, 21, 17, 25, 15, 14, 18, 22, 23, 24), rows());
        assertEquals("LIGHTS", header(0));
        assertEquals("SHADES", header(5));

        search("Kitchen");

        // The kitchen light by its title, the fan by its room.
        assertEquals(Arrays.asList(16, 17), rows());
    }

    @Test
    public void inactiveDevicesComeFirstAndCanBeDeletedInEditMode() {
        makeInactive(23);
        openDeviceList();
        assertEquals(23, (int) rows().get(0));
        assertEquals(activity.getString(R.string.GENERAL_ERROR_TITLE).toUpperCase(), header(0));

        click(devices.getView(), R.id.btnEdit);
        assertEquals(activity.getString(R.string.GENERAL_BTN_DONE), text(devices.getView(), R.id.btnEdit));
        View row = deviceRows().getAdapter().getView(0, null, deviceRows());
        click(row, R.id.icon);

        // The demo hub answers the delete with its alert; the device stays listed.
        Message reply = replies.get(replies.size() - 1);
        assertTrue(reply.isError());
        assertNotNull(Utils.data().getDevice(23));
        assertEquals(23, (int) rows().get(0));
    }

    private List<Integer> rows() {
        List<Integer> ids = new ArrayList<>();
        ListView list = deviceRows();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add((int) list.getAdapter().getItemId(i));
        }
        return ids;
    }

    private String header(int position) {
        StickyListHeadersListView list = (StickyListHeadersListView) devices.getView().findViewById(R.id.listView);
        return text(list.getAdapter().getHeaderView(position, null, list), R.id.title);
    }

    /** Types into the search field; the list's search thread filters, then the main thread shows it. */
    private void search(String query) throws InterruptedException {
        List<Integer> before = rows();
        ((EditText) devices.getView().findViewById(R.id.searchEditText)).setText(query);
        for (int i = 0; i < 40 && rows().equals(before); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
