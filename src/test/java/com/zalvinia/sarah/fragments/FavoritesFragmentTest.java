/*
 * Tests start MainActivity on the favourites view, then search, open, remove, and drag rows. The
 * rule only loads the demo data; openDemoFavorites sets the start view in Settings and starts the
 * activity, so the setting is in place before the first fragment is chosen. Results are checked
 * twice: in the shown list, through deviceRows (shown titles that are in DEVICES), and in the
 * store, through storedDevices (device ids read back after invalidate). Drags are built from raw
 * touch events on the list, with a wait past the long-press timeout.
 */
package com.zalvinia.sarah.fragments;

import static com.zalvinia.sarah.testing.DemoHome.findText;
import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.idleUntil;
import static com.zalvinia.sarah.testing.DemoHome.rowOf;
import static com.zalvinia.sarah.testing.DemoHome.shownTexts;
import static com.zalvinia.sarah.testing.DemoHome.tapAgain;
import static com.zalvinia.sarah.testing.DemoHome.tapItem;
import static com.zalvinia.sarah.testing.DemoHome.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.dialogs.LightDialogFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The demo home's favourites: search and open (job 17), reorder and remove (job 18). Its reorderable list
 * (DynamicStickyListHeadersListView) moves a long-pressed device row only in edit mode and only among the devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class FavoritesFragmentTest {

    /**
     * Start view id written to Settings before the activity starts, so that favourites is the
     * first fragment.
     */
    private static final int START_VIEW_FAVORITES = 13425314;
    /**
     * Device ids of two favourites, as stored and as used for a light's dialog tag.
     */
    private static final int CEILING_LIGHT = 10;
    private static final int WINDOW_BLIND = 13;
    /**
     * Device titles in their starting order. deviceRows keeps only these, so scene rows such as
     * "Evening" never appear in its result.
     */
    private static final List<String> DEVICES =
            Arrays.asList("Ceiling light", "Living room zone", "Window blind", "Living room speaker");

    @Rule
    public final DemoHome home = DemoHome.load();
    private FavoritesFragment favorites;

    @Before
    public void openDemoFavorites() {
        Settings.getInstance().setStartViewId(START_VIEW_FAVORITES);
        favorites = (FavoritesFragment) home.start(MainActivity.class, null).getCurrentFragment();
        // Every test starts from these four device rows in this order.
        assertEquals(DEVICES, deviceRows());
    }

    @Test
    public void searchNarrowsTheListAndATappedLightOpensItsControl() throws Exception {
        // Typed as a keyboard starts a word: with a capital. The search runs on its own thread.
        ((EditText) favorites.getView().findViewById(R.id.searchEditText)).setText("Ceil");
        // Each check idles 100 ms so the search thread and then the main thread can run before the
        // rows are counted.
        idleUntil(() -> {
            idle(100);
            return deviceRows().size() == 1;
        });
        assertEquals(Arrays.asList("Ceiling light"), deviceRows());
        // The search hides the non-matching scene "Evening" as well as devices.
        assertFalse(shownTexts(favorites.getView()).contains("Evening"));

        tapItem(row("Ceiling light"));
        // A tapped light opens a LightDialogFragment tagged with the device id as a string.
        assertTrue(favorites.getChildFragmentManager().findFragmentByTag(String.valueOf(CEILING_LIGHT))
                instanceof LightDialogFragment);
    }

    @Test
    public void aRemovedFavoriteLeavesTheListAndTheStore() throws Exception {
        edit();
        // In edit mode the row's icon removes the favourite.
        row("Window blind").findViewById(R.id.icon).performClick();
        idle(100);

        assertEquals(Arrays.asList("Ceiling light", "Living room zone", "Living room speaker"), deviceRows());
        Utils.data().invalidate();
        for (Favorite favorite : Utils.data().getFavorites()) {
            assertTrue(favorite.getDeviceId() != WINDOW_BLIND);
        }
        // Five favourites remain: the three devices left plus two whose device id is 0.
        assertEquals(5, Utils.data().getFavorites().size());
    }

    @Test
    public void afterEditModeTheIconNoLongerRemovesTheFavorite() throws Exception {
        edit();
        // A second tap on edit leaves edit mode, so the icon below no longer removes anything.
        tapAgain(favorites.getView().findViewById(R.id.btnEdit));
        row("Window blind").findViewById(R.id.icon).performClick();
        idle(100);

        assertEquals(DEVICES, deviceRows());
        // Stored order stays as in DEVICES: ceiling light, 25, window blind, 14.
        assertEquals(Arrays.asList(CEILING_LIGHT, 25, WINDOW_BLIND, 14), storedDevices());
    }

    @Test
    public void aRowDraggedAboveItsNeighbourKeepsItsNewPlace() throws Exception {
        edit();
        // Dropped into the zone row's top quarter, the blind moves above the zone, and the new
        // order is stored.
        dragBlindOntoZone();

        assertEquals(Arrays.asList("Ceiling light", "Window blind", "Living room zone", "Living room speaker"),
                deviceRows());
        assertEquals(Arrays.asList(CEILING_LIGHT, WINDOW_BLIND, 25, 14), storedDevices());
    }

    @Test
    public void outsideEditModeRowsDoNotMove() {
        // Without edit mode the long press starts no drag, so neither the list nor the store
        // changes.
        dragBlindOntoZone();

        assertEquals(DEVICES, deviceRows());
        assertEquals(Arrays.asList(CEILING_LIGHT, 25, WINDOW_BLIND, 14), storedDevices());
    }

    @Test
    public void aDeviceRowDoesNotMoveIntoTheScenesSection() {
        edit();
        View light = row("Ceiling light");
        // The target is half a row above the first device row, in the scenes section, where device
        // rows may not go.
        drag(light, light.getTop() - light.getHeight() / 2f);

        assertEquals(DEVICES, deviceRows());
        assertEquals(Arrays.asList(CEILING_LIGHT, 25, WINDOW_BLIND, 14), storedDevices());
    }

    private void edit() {
        favorites.getView().findViewById(R.id.btnEdit).performClick();
        idle(100);
    }

    /** The window blind's row dragged into the top quarter of the living room zone's row above it. */
    private void dragBlindOntoZone() {
        View zone = row("Living room zone");
        // The top quarter lies above the zone row's middle, so the drop counts as passing it.
        drag(row("Window blind"), zone.getTop() + zone.getHeight() / 4f);
    }

    /** A long press on the row, dragged to this height and let go. */
    private void drag(View row, float to) {
        // Touches go to the favourites list (its rows' list is laid out at its top left corner).
        View list = favorites.getView().findViewById(R.id.list);
        // Touches go to the row's horizontal middle and start at its vertical centre.
        float x = row.getWidth() / 2f;
        float from = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, from);
        // Waiting 100 ms past the long-press timeout turns the press into a drag.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        // Two moves, halfway and then to the target, carry the row through the heights in between
        // instead of jumping.
        touch(list, MotionEvent.ACTION_MOVE, x, (from + to) / 2);
        touch(list, MotionEvent.ACTION_MOVE, x, to);
        touch(list, MotionEvent.ACTION_UP, x, to);
        // The idle after the release lets the new order be applied and stored before the caller
        // checks.
        idle(100);
    }

    /** The stored device favourites in their order. */
    private static List<Integer> storedDevices() {
        // invalidate() makes the read come from the store, not from cached data.
        Utils.data().invalidate();
        List<Integer> devices = new ArrayList<>();
        for (Favorite favorite : Utils.data().getFavorites()) {
            // A device id of 0 marks a favourite that is not a device, which is left out.
            if (favorite.getDeviceId() != 0) {
                devices.add(favorite.getDeviceId());
            }
        }
        return devices;
    }

    /** The device titles of the list's rows, top to bottom. */
    private List<String> deviceRows() {
        List<String> titles = new ArrayList<>();
        // shownTexts yields the texts top to bottom, so the titles keep the list's order.
        for (String text : shownTexts(favorites.getView().findViewById(R.id.list))) {
            if (DEVICES.contains(text)) {
                titles.add(text);
            }
        }
        return titles;
    }

    /** The list row that shows this title. */
    private View row(String title) {
        // rowOf climbs from the title's text view to the list row that holds it.
        return rowOf(findText(favorites.getView().findViewById(R.id.list), title));
    }
}
