package com.zalvinia.sarah.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.dialogs.InputDialogFragment;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SceneListButton;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 20 and 21 on the Scenes tab of the demo home, whose grid holds the scenes 15 "Good
 * morning" (three commands), 16 "Evening" and 17 "Leave home" (asks first).
 */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

    private MainActivity activity;
    private ViewGroup grid;

    @Before
    public void openScenes() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        Sarah.getInstance().loadDemoData(context, "en");
        Utils.data().invalidate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnNavScenes).performClick();
        ShadowLooper.idleMainLooper();
        grid = (ViewGroup) activity.getCurrentFragment().getView().findViewById(R.id.fancy_grid_layout);
    }

    @After
    public void leave() {
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    @Test
    public void runningASceneShowsTheResultOfEachCommand() {
        SceneListButton morning = button("Good morning");
        morning.findViewById(R.id.sceneFront).performClick();

        assertTrue(morning.isBackVisible());
        assertEquals(Arrays.asList("Window blind", "Colour light", "Thermostat"), lines(morning));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("Window blind", "Colour light", "Thermostat", "OK"), lines(morning));
        ViewGroup items = (ViewGroup) morning.findViewById(R.id.sceneBackItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            assertEquals(View.GONE, items.getChildAt(i).findViewById(R.id.sceneItemProgress).getVisibility());
            assertEquals(View.VISIBLE, items.getChildAt(i).findViewById(R.id.sceneItemIcon).getVisibility());
        }
    }

    @Test
    public void aSceneThatAsksFirstRunsOnlyAfterYes() throws InterruptedException {
        SceneListButton leave = button("Leave home");
        leave.findViewById(R.id.sceneFront).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(leave.isBackVisible());
        assertTrue(lines(leave).isEmpty());

        Thread.sleep(650); // a second tap within 0.6 s (wall clock) would be ignored
        leave.findViewById(R.id.sceneFront).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(leave.isBackVisible());
        assertEquals(Arrays.asList("Ceiling light", "Reading lamp", "Thermostat", "OK"), lines(leave));
    }

    @Test
    public void aNewSceneIsCreatedAndOpenedForEditing() {
        activity.getCurrentFragment().getView().findViewById(R.id.btnEdit).performClick();
        activity.getCurrentFragment().getView().findViewById(R.id.btnAdd).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(InputDialogFragment.class.getSimpleName());
        ((EditText) input.getView().findViewById(R.id.edit)).setText("Movie night");
        input.getView().findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();

        Action created = null;
        for (Action action : Utils.data().getActions()) {
            if ("Movie night".equals(action.getTitle())) {
                created = action;
            }
        }
        assertNotNull(created);
        assertEquals(1000, created.getType());
        assertTrue(activity.getCurrentFragment() instanceof EditSceneFragment);
        assertEquals(created.getId(), activity.getAction().getId());
    }

    @Test
    public void aSceneDraggedOntoAnotherTakesItsPlace() {
        activity.getCurrentFragment().getView().findViewById(R.id.btnEdit).performClick();
        ShadowLooper.idleMainLooper();
        SceneListButton morning = button("Good morning");
        SceneListButton leave = button("Leave home");

        // Morning's drag handle is its top right corner.
        float x = morning.getRight() - 10;
        float y = morning.getTop() + 10;
        float dx = leave.getLeft() - morning.getLeft();
        float dy = leave.getTop() - morning.getTop();
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            touch(t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5);
        }
        touch(t + 120, MotionEvent.ACTION_UP, x + dx, y + dy);
        ShadowLooper.idleMainLooper();

        Utils.data().invalidate();
        assertTrue(Utils.data().getAction(15).getSortOrder() > Utils.data().getAction(17).getSortOrder());
        assertEquals(Arrays.asList("Evening", "Leave home", "Good morning"), titlesInGridOrder());
    }

    @Test
    public void aDeletedSceneLeavesTheGrid() {
        activity.getCurrentFragment().getView().findViewById(R.id.btnEdit).performClick();
        ShadowLooper.idleMainLooper();
        button("Evening").findViewById(R.id.deleteIcon).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        Utils.data().invalidate();
        assertNull(Utils.data().getAction(16));
        assertEquals(Arrays.asList("Good morning", "Leave home"), titlesInGridOrder());
    }

    private SceneListButton button(String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            SceneListButton button = (SceneListButton) grid.getChildAt(i);
            if (title.equals(button.getScene().getTitle())) {
                return button;
            }
        }
        throw new AssertionError("no button " + title);
    }

    private List<String> titlesInGridOrder() {
        List<SceneListButton> buttons = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            buttons.add((SceneListButton) grid.getChildAt(i));
        }
        buttons.sort((a, b) -> a.getTop() != b.getTop() ? a.getTop() - b.getTop() : a.getLeft() - b.getLeft());
        List<String> titles = new ArrayList<>();
        for (SceneListButton b : buttons) {
            titles.add(b.getScene().getTitle());
        }
        return titles;
    }

    private static List<String> lines(SceneListButton button) {
        ViewGroup items = (ViewGroup) button.findViewById(R.id.sceneBackItems);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            lines.add(((TextView) items.getChildAt(i).findViewById(R.id.sceneItemLabel)).getText().toString());
        }
        return lines;
    }

    private void answer(int which) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void touch(long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }
}
