/*
 * Puts a FloorPlanViewContainer of 480 x 360 px into a bare Robolectric activity and sets up its
 * floor plan view with view 1 of the demo data at 320 x 240. The tests then check where markers
 * are laid out at two scales and which device a tap selects. Selections reach the test only
 * through the Recorder listener, which appends them to selected; every other callback is ignored.
 * Each test starts from the fitted scale that the setup leaves. Where a test zooms, it calls
 * idle() before measuring.
 */
package com.zalvinia.sarah.views;

import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.marker;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The floor plan of the demo ground floor (view 1, a 320 x 240 plan) in a 480 x 360 px
 * container: each marker is centred on its stored position at the plan's scale, and a tap on a
 * marker selects its device.
 */
@RunWith(RobolectricTestRunner.class)
public class FloorPlanViewTest {

    /**
     * Id of the device behind marker 1 in the demo data; the tap test expects exactly this device
     * to be selected.
     */
    private static final int CEILING_LIGHT = 10;

    /**
     * Loaded before each test, so the setup's Utils.data().getView(1) has the demo home to read
     * from.
     */
    @Rule
    public final DemoHome home = DemoHome.load();
    private FloorPlanView plan;
    private final List<Device> selected = new ArrayList<>();

    @Before
    public void showGroundFloor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloorPlanViewContainer container = new FloorPlanViewContainer(activity);
        // The container size sets the fitted scale: 480 / 320 and 360 / 240 are both 1.5, so the
        // plan fills it exactly.
        activity.setContentView(container, new ViewGroup.LayoutParams(480, 360));
        container.setFloorPlanViewContainerListener(new Recorder());
        plan = container.findViewById(R.id.floorPlanView);
        idle();

        // Limits run from 0 to 2; the tests then ask for 0, which the first test expects to end
        // fitted at 1.5, and for 2, the top of the range.
        plan.setScaleLimits(0f, 2f);
        plan.init(null, 320, 240, Utils.data().getView(1));
        plan.setScale(0f);
        idle();
    }

    @Test
    public void markersSitAtTheirScaledPositions() {
        // Fitted into 480 x 360, the plan is shown at 1.5: item 1 at (0.3, 0.6) lies at
        // (0.3 * 320, 0.4 * 240) * 1.5 from the top left.
        assertCentre(marker(plan, 1), 144, 144);

        plan.setScale(2f);
        idle();
        // At scale 2 the same marker moves to 144 / 1.5 * 2 = 192 on both axes.
        assertCentre(marker(plan, 1), 192, 192);
        // Marker 2 is stored at (0.55, 0.6), which gives 0.55 * 320 * 2 = 352 and 0.6 * 240 * 2 =
        // 288.
        assertCentre(marker(plan, 2), 0.55f * 320 * 2, 0.6f * 240 * 2);
    }

    @Test
    public void aTapOnAMarkerSelectsItsDeviceAtAnyZoom() {
        plan.setScale(2f);
        idle();
        // At scale 2 the plan is 640 x 480, larger than the 480 x 360 container, and the view must
        // be scrolled, so the taps below hit only if the scroll is taken into account.
        assertTrue(plan.getScrollX() > 0);

        View light = marker(plan, 1);
        // Marker bounds are in the plan's scrolled content, so the scroll is subtracted to get a
        // touch point in view coordinates; 80 px lower must miss the marker.
        tap(plan, centreX(light) - plan.getScrollX(), centreY(light) - plan.getScrollY() + 80);
        assertTrue("a tap beside the marker selects nothing", selected.isEmpty());

        // The same point without the offset lands on the marker's centre and must select its
        // device exactly once.
        tap(plan, centreX(light) - plan.getScrollX(), centreY(light) - plan.getScrollY());
        assertEquals(1, selected.size());
        assertEquals(CEILING_LIGHT, selected.get(0).getId());
    }

    /**
     * The centre comes from the layout bounds, in the coordinates of the marker's parent;
     * translation is not included.
     */
    private static float centreX(View v) {
        return (v.getLeft() + v.getRight()) / 2f;
    }

    private static float centreY(View v) {
        return (v.getTop() + v.getBottom()) / 2f;
    }

    /**
     * A zero width means the marker was never laid out and its centre would mean nothing;
     * positions may be off by up to 1 px of rounding.
     */
    private static void assertCentre(View marker, float x, float y) {
        assertTrue(marker.getWidth() > 0);
        assertEquals(x, centreX(marker), 1f);
        assertEquals(y, centreY(marker), 1f);
    }

    /**
     * Only deviceSelected records anything; the tests check no other callback, so those bodies
     * stay empty.
     */
    private class Recorder implements FloorPlanViewContainer.FloorPlanViewContainerListener {
        @Override public void floorChanged(Area floor) { }
        @Override public void deviceSelected(Device device) { selected.add(device); }
        @Override public void actionSelected(Action action, FloorPlanViewContainer.FloorPlanActionStartedListener l) { }
        @Override public void showError(String errorString) { }
        @Override public void showWait() { }
        @Override public void hideWait() { }
        @Override public void showQuestion(String t, String m, int ok, int cancel, DialogInterface.OnClickListener l) { }
        @Override public void setEditOptionsEnabled(boolean enabled) { }
    }
}
