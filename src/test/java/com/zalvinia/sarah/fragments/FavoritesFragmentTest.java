package com.zalvinia.sarah.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.dialogs.LightDialogFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The demo home's favourites: search and open (job 17), reorder and remove (job 18). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class FavoritesFragmentTest {

    private static final int START_VIEW_FAVORITES = 13425314;
    private static final int CEILING_LIGHT = 10;
    private static final int WINDOW_BLIND = 13;

    private ActivityController<MainActivity> main;
    private FavoritesFragment favorites;

    @Before
    public void openDemoFavorites() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        Settings.getInstance().setStartViewId(START_VIEW_FAVORITES);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        favorites = (FavoritesFragment) main.get().getCurrentFragment();
        assertEquals(Arrays.asList("Ceiling light", "Living room zone", "Window blind", "Living room speaker"),
                deviceRows());
    }

    @After
    public void leaveDemoMode() {
        main.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        Settings.getInstance().setStartViewId(13425313);
        Utils.data().setDemoMode(false);
    }

    @Test
    public void searchNarrowsTheListAndATappedLightOpensItsControl() throws Exception {
        // Typed as a keyboard starts a word: with a capital.
        ((EditText) favorites.getView().findViewById(R.id.searchEditText)).setText("Ceil");
        for (int i = 0; i < 100 && deviceRows().size() != 1; i++) {
            Thread.sleep(20); // the search runs on its own thread
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(Arrays.asList("Ceiling light"), deviceRows());
        assertFalse(shownTexts(favorites.getView()).contains("Evening"));

        View row = row("Ceiling light");
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        assertTrue(favorites.getChildFragmentManager().findFragmentByTag(String.valueOf(CEILING_LIGHT))
                instanceof LightDialogFragment);
    }

    @Test
    public void aRemovedFavoriteLeavesTheListAndTheStore() throws Exception {
        favorites.getView().findViewById(R.id.btnEdit).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        row("Window blind").findViewById(R.id.icon).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertEquals(Arrays.asList("Ceiling light", "Living room zone", "Living room speaker"), deviceRows());
        Utils.data().invalidate();
        for (Favorite favorite : Utils.data().getFavorites()) {
            assertTrue(favorite.getDeviceId() != WINDOW_BLIND);
        }
        assertEquals(5, Utils.data().getFavorites().size());
    }

    @Test
    public void aRowDraggedAboveItsNeighbourKeepsItsNewPlace() throws Exception {
        favorites.getView().findViewById(R.id.btnEdit).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        View blind = row("Window blind");
        View zone = row("Living room zone");
        // Touches go to the favourites list (its rows' list is laid out at its top left corner).
        View list = favorites.getView().findViewById(R.id.list);
        float x = blind.getWidth() / 2f;
        float from = blind.getTop() + blind.getHeight() / 2f;
        float to = zone.getTop() + zone.getHeight() / 4f;
        touch(list, MotionEvent.ACTION_DOWN, x, from);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        touch(list, MotionEvent.ACTION_MOVE, x, (from + to) / 2);
        touch(list, MotionEvent.ACTION_MOVE, x, to);
        touch(list, MotionEvent.ACTION_UP, x, to);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertEquals(Arrays.asList("Ceiling light", "Window blind", "Living room zone", "Living room speaker"),
                deviceRows());
        Utils.data().invalidate();
        List<Integer> storedDevices = new ArrayList<>();
        for (Favorite favorite : Utils.data().getFavorites()) {
            if (favorite.getDeviceId() != 0) {
                storedDevices.add(favorite.getDeviceId());
            }
        }
        assertEquals(Arrays.asList(CEILING_LIGHT, WINDOW_BLIND, 25, 14), storedDevices);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The device titles of the list's rows, top to bottom. */
    private List<String> deviceRows() {
        List<String> titles = new ArrayList<>();
        for (String text : shownTexts(favorites.getView().findViewById(R.id.list))) {
            if (Arrays.asList("Ceiling light", "Living room zone", "Window blind", "Living room speaker").contains(text)) {
                titles.add(text);
            }
        }
        return titles;
    }

    /** The list row (a child of the list) that shows this text. */
    private View row(String title) {
        ArrayList<View> found = new ArrayList<>();
        favorites.getView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(title)) {
                View row = view;
                while (!(row.getParent() instanceof AdapterView)) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> shownTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE || view.getHeight() == 0) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
