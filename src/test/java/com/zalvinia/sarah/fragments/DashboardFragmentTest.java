/*
 * Robolectric tests drive the demo home's dashboard through the DemoHome rule, which has already
 * started MainActivity before each test. Widgets are found by title, tapped or edited, and the
 * results are checked in three places: the fragment that becomes current, the latest dialog, and
 * the widget items read back from Utils.data() after invalidate(). The final test closes the demo
 * home and opens a LiveHome instead, then follows the reset request through the hub's served
 * messages until the tile changes.
 */
package com.zalvinia.sarah.fragments;

import static com.zalvinia.sarah.testing.DemoHome.findText;
import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.tapAgain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.WidgetItem;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.WidgetView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard (the demo home's; the hub's for a reset): opening widgets (job 14), editing the layout (15), resetting a home status tile (16). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class DashboardFragmentTest {

    /**
     * Store ids of the Home status and Outside widget items, as read back by storedItem after the
     * layout is saved or a tile is reset.
     */
    private static final int HOME_STATUS_ITEM = 2;
    private static final int OUTSIDE_ITEM = 3;

    @Rule
    public final DemoHome home = DemoHome.start();
    /**
     * Field initialisers run in declaration order, so the rule's activity already exists when this
     * is read, and every test acts on that one activity.
     */
    private final MainActivity activity = home.main;

    @Before
    public void openDemoDashboard() {
        // Every test relies on the demo home opening on the dashboard.
        assertTrue(activity.getCurrentFragment() instanceof DashboardFragment);
    }

    @Test
    public void tappingAWidgetOpensItsDeviceOrTellsTheServiceIsNotInTheDemo() {
        tap(widget("Living room"));
        assertTrue(activity.getCurrentFragment() instanceof DetailsFragment);
        assertNotNull(findText(activity.getCurrentFragment().getView(), "Thermostat"));

        // Going back pops the details screen; idle() lets the fragment transaction finish before
        // the current fragment is read again.
        activity.onBackPressed();
        idle();
        DashboardFragment dashboard = (DashboardFragment) activity.getCurrentFragment();

        tap(widget("Security"));
        // Security has no page in the demo, so the dashboard stays current and only the demo alert
        // shows.
        assertEquals(dashboard, activity.getCurrentFragment());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.DEMO_MODE_ALERT_TEXT),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void hidingAWidgetInEditModeIsSavedAndLeavesTheDashboard() throws Exception {
        // The Edit button puts each widget into edit mode, which shows its toggle_button.
        View edit = activity.findViewById(R.id.btnEdit);
        edit.performClick();
        View toggle = widget("Outside").findViewById(R.id.toggle_button);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();

        tapAgain(edit); // the Edit/Done button ignores taps less than 600 ms apart

        // Leaving edit mode saves the layout. Only the toggled widget disappears, and no "wait"
        // fragment is left once the save is done.
        assertEquals(View.GONE, widget("Outside").getVisibility());
        assertEquals(View.VISIBLE, widget("Living room").getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("wait"));
        // invalidate() drops the cached data, so storedItem reads what was persisted rather than
        // the in-memory copy.
        Utils.data().invalidate();
        assertEquals(false, storedItem(OUTSIDE_ITEM).isVisible());
        assertEquals(true, storedItem(HOME_STATUS_ITEM).isVisible());
    }

    @Test
    public void resettingAHomeStatusTileKeepsTheWidgetInPlace() {
        // The second tile's attribute (doors or windows open) is the writable one: its page has a reset.
        View tile = (View) findText(widget("Home status"), "Terrace door is open").getParent();
        View reset = tile.findViewById(R.id.resetButton);
        assertEquals(View.VISIBLE, reset.getVisibility());
        tap(reset);
        // home.replies collects the demo hub's answers, so exactly one means the tap sent exactly
        // one request.
        assertEquals("the demo hub answered the reset", 1, home.replies.size());

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("wait"));
        assertEquals(View.VISIBLE, widget("Home status").getVisibility());
        Utils.data().invalidate();
        WidgetItem stored = storedItem(HOME_STATUS_ITEM);
        assertTrue(stored.isVisible());
        // The reset must not move the widget: it keeps sort order 2 and stays visible.
        assertEquals(2, stored.getSortOrder());
    }

    private WidgetView widget(String title) {
        return DemoHome.widget(activity, title);
    }

    /** Job 16 on the hub: the reset reaches the hub, whose answer clears the tile. */
    @Test
    public void aHomeStatusTileResetOnTheHubGoes() throws Exception {
        // The demo home is closed before the live one opens. Try-with-resources then closes the
        // live home even when an assertion fails.
        home.close();
        try (LiveHome live = LiveHome.open()) {
            View tile = (View) findText(LiveHome.widget(live.main, "Home status"), "Terrace door is open").getParent();
            tap(tile, R.id.resetButton);
            Message reset;
            do { // the app's push registration sets the user too
                // Keeps taking served set/user messages until one whose data carries widget_items,
                // which is the reset rather than another write of the user.
                reset = live.served("set", "user");
            } while (!live.hub.data(reset).has("widget_items"));
            // Once the hub answers, the open-door tile is gone and the next status, "Lights are
            // on", shows in its place.
            assertNull(findText(LiveHome.widget(live.main, "Home status"), "Terrace door is open"));
            assertNotNull(findText(LiveHome.widget(live.main, "Home status"), "Lights are on"));
        }
    }

    /**
     * Searches the stored widget items by id. A missing id fails the test with an AssertionError
     * that names it, instead of a null further on.
     */
    private static WidgetItem storedItem(int id) {
        for (WidgetItem item : Utils.data().getWidgetItems()) {
            if (item.getId() == id) {
                return item;
            }
        }
        throw new AssertionError("no widget item " + id);
    }
}
