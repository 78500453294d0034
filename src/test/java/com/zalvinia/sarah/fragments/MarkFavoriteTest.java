/*
 * Checks that the favourite tick adds an item to the stored favourites and the Favorites tab, and
 * takes it out again. One test does this for a device from its details screen, the other for a
 * scene from its editor. Each test drives the real screens through the DemoHome tap helpers and
 * reads the current fragment from home.main after every step. It then checks the stored data
 * through isFavourite and the Favorites tab's content. A device favourite is keyed by its device
 * id with action id 0, and a scene favourite by its action id with device id 0.
 */
package com.zalvinia.sarah.fragments;

import static com.zalvinia.sarah.testing.DemoHome.button;
import static com.zalvinia.sarah.testing.DemoHome.inner;
import static com.zalvinia.sarah.testing.DemoHome.shownRow;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.tapAgain;
import static com.zalvinia.sarah.testing.DemoHome.tapItem;
import static com.zalvinia.sarah.testing.DemoHome.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.HorizontalScenesLayout;
import com.zalvinia.sarah.views.SarahTickButton;
import com.zalvinia.sarah.views.SceneListButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 19 in the demo home: the favourite tick of a device's details and of a scene's editor puts
 * the item into the Favorites tab and takes it out again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-port")
public class MarkFavoriteTest {

    /**
     * Ids in the demo home's data: device 11 has the row titled "Reading lamp", and scene 15 is
     * Good morning in the scenes grid.
     */
    private static final int READING_LAMP = 11;
    private static final int GOOD_MORNING = 15;

    @Rule
    public final DemoHome home = DemoHome.start();

    @Test
    public void theDetailsTickMakesADeviceAFavouriteAndBack() throws InterruptedException {
        // Rooms tab, living room: the reading lamp's row opens its dialog, then its settings (the details).
        tab(R.id.btnNavRooms);
        // Room 4 is the living room, whose list holds the reading lamp's row.
        RoomsInternalFragment page = home.room(4);
        tapItem(shownRow(inner(page.getView().findViewById(R.id.list)), R.id.deviceItemTitle, "Reading lamp"));
        // The row's dialog is added to the room page's child fragment manager, tagged with the
        // device id, here "11".
        DialogFragment dialog = (DialogFragment) page.getChildFragmentManager().findFragmentByTag(String.valueOf(READING_LAMP));
        assertNotNull(dialog);
        tap(dialog.getView(), R.id.buttonSettings);
        assertTrue(home.main.getCurrentFragment() instanceof DetailsFragment);
        // The tick is looked up once and reused after the tab switches, which works only while the
        // same details screen stays current.
        SarahTickButton tick = home.main.getCurrentFragment().getView().findViewById(R.id.tick);
        assertFalse(tick.getState());

        tap(tick);
        // A device favourite is stored as device 11 with action 0.
        assertTrue(isFavourite(READING_LAMP, 0));
        tab(R.id.btnNavFavorites);
        assertTrue(favouriteRowShown("Reading lamp"));

        tab(R.id.btnNavRooms);
        // Going back to the Rooms tab must return to the same details screen, not the room list,
        // or the kept tick would belong to a gone screen.
        assertTrue(home.main.getCurrentFragment() instanceof DetailsFragment);
        // tapAgain is used because the tick was tapped moments before, and a quick second tap
        // would count only once.
        tapAgain(tick);
        assertFalse(isFavourite(READING_LAMP, 0));
        tab(R.id.btnNavFavorites);
        assertFalse(favouriteRowShown("Reading lamp"));
    }

    @Test
    public void theEditorsTickMakesASceneAFavourite() throws InterruptedException {
        tab(R.id.btnNavScenes);
        SarahFragment scenes = home.main.getCurrentFragment();
        tap(scenes.getView(), R.id.btnEdit);
        tap(button(scenes, GOOD_MORNING), R.id.settings);
        assertTrue(home.main.getCurrentFragment() instanceof EditSceneFragment);
        SarahTickButton tick = home.main.getCurrentFragment().getView().findViewById(R.id.tick);
        assertFalse(tick.getState());

        tap(tick);
        // A scene favourite mirrors the device case: device 0 with action 15.
        assertTrue(isFavourite(0, GOOD_MORNING));
        tab(R.id.btnNavFavorites);
        // The Favorites screen holds its scenes in a view tagged SCENES_TAG. Any child that is a
        // SceneListButton for scene 15 counts, so the order and the other children don't matter.
        ViewGroup shownScenes = (ViewGroup) home.main.getCurrentFragment().getView().findViewWithTag(HorizontalScenesLayout.SCENES_TAG);
        boolean shown = false;
        for (int i = 0; i < shownScenes.getChildCount(); i++) {
            View child = shownScenes.getChildAt(i);
            shown |= child instanceof SceneListButton && ((SceneListButton) child).getScene().getId() == GOOD_MORNING;
        }
        assertTrue(shown);
    }

    /** Taps a tab; taps within 0.6 s (wall clock) of the last tap count once, so it waits. */
    private void tab(int button) throws InterruptedException {
        tapAgain(home.main.findViewById(button));
    }

    private static boolean isFavourite(int deviceId, int actionId) {
        // The favourites are invalidated first so that the list read below is not one fetched
        // before the tap.
        Utils.data().invalidateFavorites();
        for (Favorite favorite : Utils.data().getFavorites()) {
            if (favorite.getDeviceId() == deviceId && favorite.getActionId() == actionId) {
                return true;
            }
        }
        return false;
    }

    private boolean favouriteRowShown(String title) {
        // Matches the title against the texts of the current fragment's list, so it works only
        // while the Favorites tab is showing.
        return texts(inner(home.main.getCurrentFragment().getView().findViewById(R.id.list))).contains(title);
    }
}
