package com.zalvinia.sarah.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.ViewItem;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.FloorPlanDeviceMarkerView;
import com.zalvinia.sarah.views.FloorPlanView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 23 and 24, the floor plan of the Rooms tab in the demo home and its icon editing. The
 * ground floor (view 1, 320 x 240) fits the 320 px wide plan at scale 1 and holds the ceiling
 * light (view item 1), the thermostat (2) and the scene "Evening" (3).
 */
@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {

    private static final int CEILING_LIGHT = 10;

    private MainActivity activity;
    private RoomsFragment rooms;
    private ViewGroup container;
    private FloorPlanView plan;

    @Before
    public void openPlan() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        Sarah.getInstance().loadDemoData(context, "en");
        Utils.data().invalidate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnNavRooms).performClick();
        ShadowLooper.idleMainLooper();
        rooms = (RoomsFragment) activity.getCurrentFragment();
        rooms.getView().findViewById(R.id.planTab).performClick();
        container = (ViewGroup) rooms.getView().findViewById(R.id.floorPlanViewContainer);
        plan = (FloorPlanView) container.findViewById(R.id.floorPlanView);
        waitForMarkers(3);
    }

    @After
    public void leave() {
        ShadowLooper.idleMainLooper();
        Settings.getInstance().setLastFloorId(0);
        Settings.getInstance().setLastRoomId(0);
        Utils.data().setDemoMode(false);
    }

    @Test
    public void markersOpenTheirDeviceOrRunTheirScene() {
        // The light sits at (0.3, 1 - 0.6) of the plan.
        tap(0.3f * 320, 0.4f * 240);
        assertNotNull(rooms.getChildFragmentManager().findFragmentByTag(String.valueOf(CEILING_LIGHT)));

        // The scene marker at (0.8, 1 - 0.7), touched below the mini map that covers its top.
        ImageView sceneIcon = (ImageView) marker(3).findViewById(R.id.icon);
        tap(0.8f * 320, 0.3f * 240 + 28);
        assertEquals(tint(R.color.brightBlue), sceneIcon.getColorFilter());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("run_result ends the run", tint(R.color.whiteTwo), sceneIcon.getColorFilter());
    }

    @Test
    public void theMiniMapLeadsToTheOtherFloor() throws InterruptedException {
        container.findViewById(R.id.miniMap).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView floors = (ListView) container.findViewById(R.id.floorList);
        assertEquals(2, floors.getCount());
        floors.performItemClick(floors.getChildAt(1), 1, 0);
        waitForMarkers(1);

        assertEquals(4, ((FloorPlanDeviceMarkerView) plan.getMarkerLayout().getChildAt(0)).getViewItem().getDisplayItem());
        TextView floorTitle = (TextView) rooms.getView().findViewById(R.id.floorTitle);
        assertEquals("Upper floor", floorTitle.getText().toString());
        assertEquals(3, Settings.getInstance().getLastFloorId());
    }

    @Test
    public void aMarkerDraggedInMoveModeIsStoredAtItsNewPlace() {
        editMode(R.id.moveIcons);
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, 96, 96);
        for (int i = 1; i <= 8; i++) {
            touch(t + i * 20, MotionEvent.ACTION_MOVE, 96 + 64 * i / 8f, 96 + 84 * i / 8f);
        }
        touch(t + 200, MotionEvent.ACTION_UP, 160, 180);
        ShadowLooper.idleMainLooper();

        ViewItem light = item(1);
        assertEquals(0.5f, light.getPositionX(), 0.01f);
        assertEquals(1f - 180 / 240f, light.getPositionY(), 0.01f);
        View marker = marker(1);
        assertEquals(160, (marker.getLeft() + marker.getRight()) / 2f, 1f);
        assertEquals(180, (marker.getTop() + marker.getBottom()) / 2f, 1f);
    }

    @Test
    public void anIconAddedFromTheListIsStoredOnThePlan() throws InterruptedException {
        editMode(R.id.addIcons);
        ListView list = (ListView) ((ViewGroup) container.findViewById(R.id.listView)).getChildAt(0);
        ShadowLooper.idleMainLooper();
        assertEquals("only the bedside light is not on this floor yet", 1, list.getCount());
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        waitForMarkers(4);

        // The new view item takes the next id, 4.
        assertNotNull(marker(4));
        assertEquals(4, item(4).getDisplayItem());
    }

    @Test
    public void anIconRemovedAfterTheQuestionLeavesThePlan() throws InterruptedException {
        editMode(R.id.removeIcons);
        View close = marker(2).findViewById(R.id.close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMarkers(2);

        Utils.data().invalidate();
        for (ViewItem item : Utils.data().getView(1).getItems()) {
            assertNotEquals(2, item.getId());
        }
    }

    /** Opens the three-dots menu and picks an edit mode. */
    private void editMode(int menuItem) {
        rooms.getView().findViewById(R.id.navBarThreeDots).performClick();
        rooms.getView().findViewById(menuItem).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ViewItem item(int viewItemId) {
        Utils.data().invalidate();
        for (ViewItem item : Utils.data().getView(1).getItems()) {
            if (item.getId() == viewItemId) {
                return item;
            }
        }
        throw new AssertionError("view 1 has no item " + viewItemId);
    }

    private void touch(long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    private void waitForMarkers(int count) throws InterruptedException {
        for (int i = 0; i < 400 && plan.getMarkerLayout().getChildCount() != count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, plan.getMarkerLayout().getChildCount());
    }

    private FloorPlanDeviceMarkerView marker(int viewItemId) {
        ViewGroup markers = plan.getMarkerLayout();
        for (int i = 0; i < markers.getChildCount(); i++) {
            FloorPlanDeviceMarkerView marker = (FloorPlanDeviceMarkerView) markers.getChildAt(i);
            if (marker.getViewItem().getId() == viewItemId) {
                return marker;
            }
        }
        throw new AssertionError("no marker for view item " + viewItemId);
    }

    private ColorFilter tint(int colorRes) {
        return new PorterDuffColorFilter(UI.getColor(activity, colorRes), PorterDuff.Mode.SRC_ATOP);
    }

    /** A tap on the plan's container, at a point of the plan shown at scale 1 from its origin. */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        touch(t + 50, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }
}
