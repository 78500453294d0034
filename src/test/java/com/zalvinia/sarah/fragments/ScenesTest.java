/*
 * Drives the Scenes tab of the demo home: running a scene, a scene that asks for confirmation,
 * adding a scene by button and by the Enter key, reordering by drag, and deleting. A running
 * scene's back side fills with one line per command. openScenes opens the tab before each test and
 * keeps the fragment and its grid, which the helpers read. titlesInGridOrder reads the grid in
 * on-screen order, and lines reads a scene button's back side. Stored results are checked through
 * Utils.data() after invalidating it.
 */
package com.zalvinia.sarah.fragments;

import static com.zalvinia.sarah.testing.DemoHome.answer;
import static com.zalvinia.sarah.testing.DemoHome.button;
import static com.zalvinia.sarah.testing.DemoHome.drag;
import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.tapAgain;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.dialogs.InputDialogFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SceneListButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 20 and 21 on the Scenes tab of the demo home, whose grid holds the scenes 15 "Good
 * morning" (three commands), 16 "Evening" and 17 "Leave home" (asks first).
 */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

    private static final int GOOD_MORNING = 15;
    private static final int EVENING = 16;
    private static final int LEAVE_HOME = 17;

    @Rule
    public final DemoHome home = DemoHome.start();
    private SarahFragment scenes;
    private ViewGroup grid;

    @Before
    public void openScenes() {
        tap(home.main.findViewById(R.id.btnNavScenes));
        scenes = home.main.getCurrentFragment();
        // The grid is kept once; the drag and delete tests read this same view later.
        grid = scenes.getView().findViewById(R.id.fancy_grid_layout);
    }

    @Test
    public void runningASceneShowsTheResultOfEachCommand() {
        SceneListButton morning = button(scenes, GOOD_MORNING);
        // Clicking the front runs the scene at once, flipping the button to its back with one line
        // per command before any answer arrives.
        morning.findViewById(R.id.sceneFront).performClick();

        assertTrue(morning.isBackVisible());
        assertEquals(Arrays.asList("Window blind", "Colour light", "Thermostat"), lines(morning));
        // After 3 s of idling, every command has answered: an "OK" line is appended, and each line
        // swaps its spinner for its icon.
        idle(3000);

        assertEquals(Arrays.asList("Window blind", "Colour light", "Thermostat", "OK"), lines(morning));
        ViewGroup items = morning.findViewById(R.id.sceneBackItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            assertEquals(View.GONE, items.getChildAt(i).findViewById(R.id.sceneItemProgress).getVisibility());
            assertEquals(View.VISIBLE, items.getChildAt(i).findViewById(R.id.sceneItemIcon).getVisibility());
        }
    }

    @Test
    public void aSceneThatAsksFirstRunsOnlyAfterYes() throws InterruptedException {
        SceneListButton leave = button(scenes, LEAVE_HOME);
        tap(leave, R.id.sceneFront);
        // Declining the question leaves the button on its front with no lines, so nothing ran.
        answer(false);
        assertFalse(leave.isBackVisible());
        assertTrue(lines(leave).isEmpty());

        // tapAgain is used because the same front was tapped just before, and a quick second tap
        // would count only once.
        tapAgain(leave.findViewById(R.id.sceneFront));
        answer(true);
        idle(3000);
        assertTrue(leave.isBackVisible());
        assertEquals(Arrays.asList("Ceiling light", "Reading lamp", "Thermostat", "OK"), lines(leave));
    }

    @Test
    public void aNewSceneIsCreatedAndOpenedForEditing() {
        tap(scenes.getView(), R.id.btnEdit);
        tap(scenes.getView(), R.id.btnAdd);
        DialogFragment input = (DialogFragment) home.main.getSupportFragmentManager()
                .findFragmentByTag(InputDialogFragment.class.getSimpleName());
        ((EditText) input.getView().findViewById(R.id.edit)).setText("Movie night");
        tap(input.getView(), R.id.btnOk);

        // Keeps the last action titled "Movie night"; the Enter key test asserts that only one is
        // ever added.
        Action created = null;
        for (Action action : Utils.data().getActions()) {
            if ("Movie night".equals(action.getTitle())) {
                created = action;
            }
        }
        assertNotNull(created);
        assertEquals(1000, created.getType());
        assertTrue(home.main.getCurrentFragment() instanceof EditSceneFragment);
        // The new scene opens straight in the editor, which holds the created action.
        assertEquals(created.getId(), home.main.getAction().getId());
    }

    @Test
    public void theEnterKeyInTheNameBoxAddsTheSceneOnce() {
        tap(scenes.getView(), R.id.btnEdit);
        tap(scenes.getView(), R.id.btnAdd);
        DialogFragment input = (DialogFragment) home.main.getSupportFragmentManager()
                .findFragmentByTag(InputDialogFragment.class.getSimpleName());
        EditText name = input.getView().findViewById(R.id.edit);
        name.setText("Movie night");
        // Both halves of the Enter key are sent, so the count below catches a scene added on each
        // of them.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();

        // The demo backend answers each request to add the scene.
        int added = 0;
        // home.replies holds the demo backend's answers. Each add is answered with an Updates
        // carrying the new action, so counting the titles counts the adds.
        for (Message reply : home.replies) {
            if (reply.getData() instanceof Updates && ((Updates) reply.getData()).getActions() != null) {
                for (Action action : ((Updates) reply.getData()).getActions()) {
                    if ("Movie night".equals(action.getTitle())) {
                        added++;
                    }
                }
            }
        }
        assertEquals(1, added);
    }

    @Test
    public void aSceneDraggedOntoAnotherTakesItsPlace() {
        tap(scenes.getView(), R.id.btnEdit);
        SceneListButton morning = button(scenes, GOOD_MORNING);
        SceneListButton leave = button(scenes, LEAVE_HOME);

        // Morning's drag handle is its top right corner.
        float x = morning.getRight() - 10;
        float y = morning.getTop() + 10;
        drag(grid, x, y, x + leave.getLeft() - morning.getLeft(), y + leave.getTop() - morning.getTop(), 5);

        // Invalidated so that the sort orders come from the stored data after the drop.
        Utils.data().invalidate();
        assertTrue(Utils.data().getAction(GOOD_MORNING).getSortOrder() > Utils.data().getAction(LEAVE_HOME).getSortOrder());
        // Morning takes Leave home's place and the other two move up one place.
        assertEquals(Arrays.asList("Evening", "Leave home", "Good morning"), titlesInGridOrder());
    }

    @Test
    public void aDeletedSceneLeavesTheGrid() {
        tap(scenes.getView(), R.id.btnEdit);
        // In edit mode each button shows a delete icon, and the confirmation is answered yes.
        tap(button(scenes, EVENING), R.id.deleteIcon);
        answer(true);

        Utils.data().invalidate();
        assertNull(Utils.data().getAction(EVENING));
        assertEquals(Arrays.asList("Good morning", "Leave home"), titlesInGridOrder());
    }

    private List<String> titlesInGridOrder() {
        List<SceneListButton> buttons = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            buttons.add((SceneListButton) grid.getChildAt(i));
        }
        // Sorts by top, then left, which is reading order, so the result follows the screen rather
        // than the children's order. For example, cells at top/left 0/180, 0/0 and 200/0 come out
        // as 0/0, 0/180, 200/0.
        buttons.sort((a, b) -> a.getTop() != b.getTop() ? a.getTop() - b.getTop() : a.getLeft() - b.getLeft());
        List<String> titles = new ArrayList<>();
        for (SceneListButton b : buttons) {
            titles.add(b.getScene().getTitle());
        }
        return titles;
    }

    private static List<String> lines(SceneListButton button) {
        // One line per child of the back side, taken from its label. The list stays empty until
        // the scene runs.
        ViewGroup items = button.findViewById(R.id.sceneBackItems);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            lines.add(text(items.getChildAt(i), R.id.sceneItemLabel));
        }
        return lines;
    }
}
