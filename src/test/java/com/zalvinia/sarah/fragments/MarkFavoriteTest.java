package com.zalvinia.sarah.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahTickButton;
import com.zalvinia.sarah.views.SceneListButton;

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
 * Job 19 in the demo home: the favourite tick of a device's details and of a scene's editor puts
 * the item into the Favorites tab and takes it out again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-port")
public class MarkFavoriteTest {

    private static final int READING_LAMP = 11;
    private static final int GOOD_MORNING = 15;

    private MainActivity activity;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        Sarah.getInstance().loadDemoData(context, "en");
        Utils.data().invalidate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void leave() {
        ShadowLooper.idleMainLooper();
        Settings.getInstance().setLastFloorId(0);
        Settings.getInstance().setLastRoomId(0);
        Utils.data().setDemoMode(false);
    }

    @Test
    public void theDetailsTickMakesADeviceAFavouriteAndBack() throws InterruptedException {
        // Rooms tab, living room: the reading lamp's dialog, then its settings (the details).
        tab(R.id.btnNavRooms);
        RoomsInternalFragment page = livingRoom();
        ListView list = (ListView) ((ViewGroup) page.getView().findViewById(R.id.list)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.deviceItemTitle);
            if (title != null && "Reading lamp".equals(title.getText().toString())) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) page.getChildFragmentManager().findFragmentByTag(String.valueOf(READING_LAMP));
        dialog.getView().findViewById(R.id.buttonSettings).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof DetailsFragment);
        SarahTickButton tick = (SarahTickButton) activity.getCurrentFragment().getView().findViewById(R.id.tick);
        assertFalse(tick.getState());

        tick.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(isFavourite(READING_LAMP, 0));
        tab(R.id.btnNavFavorites);
        assertTrue(favouriteRowShown("Reading lamp"));

        tab(R.id.btnNavRooms);
        assertTrue(activity.getCurrentFragment() instanceof DetailsFragment);
        Thread.sleep(650);
        tick.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(isFavourite(READING_LAMP, 0));
        tab(R.id.btnNavFavorites);
        assertFalse(favouriteRowShown("Reading lamp"));
    }

    @Test
    public void theEditorsTickMakesASceneAFavourite() throws InterruptedException {
        tab(R.id.btnNavScenes);
        activity.getCurrentFragment().getView().findViewById(R.id.btnEdit).performClick();
        ViewGroup grid = (ViewGroup) activity.getCurrentFragment().getView().findViewById(R.id.fancy_grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            SceneListButton button = (SceneListButton) grid.getChildAt(i);
            if (button.getScene().getId() == GOOD_MORNING) {
                button.findViewById(R.id.settings).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof EditSceneFragment);
        SarahTickButton tick = (SarahTickButton) activity.getCurrentFragment().getView().findViewById(R.id.tick);
        assertFalse(tick.getState());

        tick.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(isFavourite(0, GOOD_MORNING));
        tab(R.id.btnNavFavorites);
        View scenes = activity.getCurrentFragment().getView().findViewWithTag(com.zalvinia.sarah.views.HorizontalScenesLayout.SCENES_TAG);
        boolean shown = false;
        for (int i = 0; i < ((ViewGroup) scenes).getChildCount(); i++) {
            View child = ((ViewGroup) scenes).getChildAt(i);
            shown |= child instanceof SceneListButton && ((SceneListButton) child).getScene().getId() == GOOD_MORNING;
        }
        assertTrue(shown);
    }

    /** Taps a tab; taps within 0.6 s (wall clock) of the last tap count once, so it waits. */
    private void tab(int button) throws InterruptedException {
        Thread.sleep(650);
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private RoomsInternalFragment livingRoom() {
        for (Fragment f : activity.getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof RoomsInternalFragment && ((RoomsInternalFragment) f).getRoomId() == 4 && f.getView() != null) {
                return (RoomsInternalFragment) f;
            }
        }
        throw new AssertionError("no living room page");
    }

    private static boolean isFavourite(int deviceId, int actionId) {
        Utils.data().invalidateFavorites();
        for (Favorite favorite : Utils.data().getFavorites()) {
            if (favorite.getDeviceId() == deviceId && favorite.getActionId() == actionId) {
                return true;
            }
        }
        return false;
    }

    private boolean favouriteRowShown(String title) {
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.getCurrentFragment().getView().findViewById(R.id.list)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
