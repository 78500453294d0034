package com.zalvinia.sarah.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reorderable list of the Favorites tab (demo home): automations row, scenes row, then the
 * device favourites 10, 25, 13 and 14. A long-pressed device row dragged down one place trades
 * places in the adapter and the fragment's orderChanged stores the new order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-port")
public class DynamicStickyListHeadersListViewTest {

    private DynamicStickyListHeadersListView list;
    private View btnEdit;

    @Before
    public void openFavorites() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        Sarah.getInstance().loadDemoData(context, "en");
        Utils.data().invalidate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnNavFavorites).performClick();
        ShadowLooper.idleMainLooper();
        View screen = activity.getCurrentFragment().getView();
        list = (DynamicStickyListHeadersListView) screen.findViewById(R.id.list);
        btnEdit = screen.findViewById(R.id.btnEdit);
    }

    @After
    public void leave() {
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    @Test
    public void aDeviceRowDraggedDownTradesPlacesAndTheOrderIsStored() {
        btnEdit.performClick();
        ShadowLooper.idleMainLooper();
        List<Long> before = rowIds();

        List<Long> after = dragRow(2, 1.5f);

        assertEquals(Arrays.asList(before.get(0), before.get(1), before.get(3), before.get(2), before.get(4), before.get(5)), after);
        assertTrue("device 25 is now stored before device 10", sortOrderOfDevice(25) < sortOrderOfDevice(10));
        assertTrue(sortOrderOfDevice(10) < sortOrderOfDevice(13));
    }

    @Test
    public void outsideEditModeRowsDoNotMove() {
        List<Long> before = rowIds();

        assertEquals(before, dragRow(2, 1.5f));
        assertTrue(sortOrderOfDevice(10) < sortOrderOfDevice(25));
    }

    @Test
    public void aDeviceRowDoesNotMoveIntoTheScenesSection() {
        btnEdit.performClick();
        ShadowLooper.idleMainLooper();
        List<Long> before = rowIds();

        assertEquals(before, dragRow(2, -1.5f));
        assertTrue(sortOrderOfDevice(10) < sortOrderOfDevice(25));
    }

    /**
     * Long-presses the row at this adapter position, drags it by rows times its height and lets
     * go; returns the adapter's row ids at the drop, before the demo hub's reply is handled.
     */
    private List<Long> dragRow(int position, float rows) {
        View row = list.getListChildAt(position - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f;
        float y = row.getBottom() - 10;
        float to = y + rows * row.getHeight();
        long t = SystemClock.uptimeMillis();
        send(t, t, MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        long now = SystemClock.uptimeMillis();
        for (int i = 1; i <= 10; i++) {
            send(t, now + i * 16, MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10);
        }
        send(t, now + 200, MotionEvent.ACTION_UP, x, to);
        List<Long> dropped = rowIds();
        ShadowLooper.idleMainLooper();
        return dropped;
    }

    private void send(long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private List<Long> rowIds() {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    private int sortOrderOfDevice(int deviceId) {
        Utils.data().invalidateFavorites();
        for (Favorite favorite : Utils.data().getFavorites()) {
            if (favorite.getDeviceId() == deviceId) {
                return favorite.getSortOrder();
            }
        }
        throw new AssertionError("device " + deviceId + " is no favourite");
    }
}
