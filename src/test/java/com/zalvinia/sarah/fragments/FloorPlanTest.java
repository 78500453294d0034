/*
 * Tests open the Rooms tab's plan and wait for its markers, then tap markers by container
 * coordinates, switch floors through the mini map, and use the three-dots menu's move, add and
 * remove modes. Plan coordinates come from stored positions: x is the fraction × 320 and y is (1 −
 * fraction) × 240, because the stored y counts from the bottom. Results are checked on the markers
 * and on view 1's items, which item() reads back after invalidate().
 */
package com.zalvinia.sarah.fragments;

import static com.zalvinia.sarah.testing.DemoHome.answer;
import static com.zalvinia.sarah.testing.DemoHome.drag;
import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.idleUntil;
import static com.zalvinia.sarah.testing.DemoHome.inner;
import static com.zalvinia.sarah.testing.DemoHome.marker;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.ViewItem;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.FloorPlanDeviceMarkerView;
import com.zalvinia.sarah.views.FloorPlanView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs 23 and 24, the floor plan of the Rooms tab in the demo home and its icon editing. The
 * ground floor (view 1, 320 x 240) fills the plan view, 320 px wide and lower on this screen, at
 * scale 1 and holds the ceiling light (view item 1), the thermostat (2) and the scene "Evening" (3).
 */
@Config(qualifiers = "w320dp-h400dp")
@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {

    /**
     * Device id of the ceiling light; its marker opens a fragment tagged with this id.
     */
    private static final int CEILING_LIGHT = 10;

    @Rule
    public final DemoHome home = DemoHome.start();
    private RoomsFragment rooms;
    private ViewGroup container;
    private FloorPlanView plan;

    @Before
    public void openPlan() throws InterruptedException {
        tap(home.main.findViewById(R.id.btnNavRooms));
        rooms = (RoomsFragment) home.main.getCurrentFragment();
        rooms.getView().findViewById(R.id.planTab).performClick();
        container = rooms.getView().findViewById(R.id.floorPlanViewContainer);
        plan = container.findViewById(R.id.floorPlanView);
        // Markers are added after the tab opens, so the setup waits until all three are there.
        waitForMarkers(3);
    }

    @Test
    public void markersOpenTheirDeviceOrRunTheirScene() {
        // The light sits at (0.3, 1 - 0.6) of the plan, shown at scale 1 from the container's origin.
        tap(container, 0.3f * 320, 0.4f * 240);
        assertNotNull(rooms.getChildFragmentManager().findFragmentByTag(String.valueOf(CEILING_LIGHT)));

        // The scene marker at (0.8, 1 - 0.7), touched below the mini map that covers its top.
        ImageView sceneIcon = (ImageView) marker(plan, 3).findViewById(R.id.icon);
        // Tapped at (256, 100): 0.8 × 320, and 0.3 × 240 + 28 to clear the mini map.
        tap(container, 0.8f * 320, 0.3f * 240 + 28);
        // While the scene runs, its icon is tinted brightBlue.
        assertEquals(tint(R.color.brightBlue), sceneIcon.getColorFilter());

        idle(3000);
        assertEquals("run_result ends the run", tint(R.color.whiteTwo), sceneIcon.getColorFilter());
    }

    @Test
    public void theMiniMapLeadsToTheOtherFloor() throws InterruptedException {
        container.findViewById(R.id.miniMap).performClick();
        // The idle lets the floor list open before its rows are read.
        idle(1000);
        ListView floors = container.findViewById(R.id.floorList);
        assertEquals(2, floors.getCount());
        // Picking the second row switches to the upper floor, whose id, 3, is saved in Settings.
        floors.performItemClick(floors.getChildAt(1), 1, 0);
        waitForMarkers(1);

        // The upper floor's only marker shows display item 4.
        assertEquals(4, ((FloorPlanDeviceMarkerView) plan.getMarkerLayout().getChildAt(0)).getViewItem().getDisplayItem());
        assertEquals("Upper floor", text(rooms.getView(), R.id.floorTitle));
        assertEquals(3, Settings.getInstance().getLastFloorId());
    }

    @Test
    public void aMarkerDraggedInMoveModeIsStoredAtItsNewPlace() {
        editMode(R.id.moveIcons);
        // Drags from the light's marker centre (96, 96) to (160, 180) in 8 steps. The stored
        // position becomes x = 160 / 320 = 0.5 and y = 1 − 180 / 240 = 0.25.
        drag(container, 96, 96, 160, 180, 8);

        ViewItem light = item(1);
        assertEquals(0.5f, light.getPositionX(), 0.01f);
        assertEquals(1f - 180 / 240f, light.getPositionY(), 0.01f);
        View marker = marker(plan, 1);
        // The marker's centre is redrawn at the drop point, within 1 px.
        assertEquals(160, (marker.getLeft() + marker.getRight()) / 2f, 1f);
        assertEquals(180, (marker.getTop() + marker.getBottom()) / 2f, 1f);
    }

    @Test
    public void anIconAddedFromTheListIsStoredOnThePlan() throws InterruptedException {
        editMode(R.id.addIcons);
        ListView list = inner(container.findViewById(R.id.listView));
        idle();
        assertEquals("only the bedside light is not on this floor yet", 1, list.getCount());
        // Picking the list's only row adds that device as a new view item, so a fourth marker is
        // awaited.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitForMarkers(4);

        // The new view item takes the next id, 4, and lands on the plan in the visible view.
        ViewItem added = item(4);
        assertEquals(4, added.getDisplayItem());
        assertTrue(added.getPositionX() > 0 && added.getPositionX() < 1);
        assertTrue(added.getPositionY() > 0 && added.getPositionY() < 1);
        View marker = marker(plan, 4);
        // Subtracting the plan's scroll gives the marker centre within the visible area, which
        // must lie inside the plan view.
        float x = (marker.getLeft() + marker.getRight()) / 2f - plan.getScrollX();
        float y = (marker.getTop() + marker.getBottom()) / 2f - plan.getScrollY();
        assertTrue(x > 0 && x < plan.getWidth() && y > 0 && y < plan.getHeight());
    }

    @Test
    public void anIconRemovedAfterTheQuestionLeavesThePlan() throws InterruptedException {
        editMode(R.id.removeIcons);
        // In remove mode each marker shows a close button; marker 2 is the thermostat.
        View close = marker(plan, 2).findViewById(R.id.close);
        assertEquals(View.VISIBLE, close.getVisibility());
        tap(close);
        // answer(true) confirms the question, after which two markers remain.
        answer(true);
        waitForMarkers(2);

        Utils.data().invalidate();
        // The removed item is gone from view 1 in the store too.
        for (ViewItem item : Utils.data().getView(1).getItems()) {
            assertNotEquals(2, item.getId());
        }
    }

    /** Opens the three-dots menu and picks an edit mode. */
    private void editMode(int menuItem) {
        rooms.getView().findViewById(R.id.navBarThreeDots).performClick();
        tap(rooms.getView(), menuItem);
    }

    /**
     * Re-reads view 1 from the store and returns the item with this id. A missing id fails with an
     * AssertionError.
     */
    private ViewItem item(int viewItemId) {
        Utils.data().invalidate();
        for (ViewItem item : Utils.data().getView(1).getItems()) {
            if (item.getId() == viewItemId) {
                return item;
            }
        }
        throw new AssertionError("view 1 has no item " + viewItemId);
    }

    private void waitForMarkers(int count) throws InterruptedException {
        // Polls the marker layout's child count until it equals the expected number.
        idleUntil(() -> plan.getMarkerLayout().getChildCount() == count);
    }

    private ColorFilter tint(int colorRes) {
        // The expected tint is the colour resource through a SRC_ATOP filter; the tests compare it
        // with equals against the icon's filter.
        return new PorterDuffColorFilter(UI.getColor(home.main, colorRes), PorterDuff.Mode.SRC_ATOP);
    }
}
