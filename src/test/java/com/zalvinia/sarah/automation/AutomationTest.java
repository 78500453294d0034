/*
 * Exercises the automation and scene screens of the demo home, one job per test. The tests switch
 * an automation from its list, rename, unfavour and delete it in the editor, add a condition and a
 * command through the component selector, edit and delete a scene, and choose an icon. Each test
 * drives views with the DemoHome helpers, then invalidates and rereads Utils.data() to check what
 * was stored. The select helper keeps the order the selector needs: group row, component row,
 * item, then OK, which stays disabled until an item is chosen. selector is package-visible so that
 * AutomationRulesTest can reuse it.
 */
package com.zalvinia.sarah.automation;

import static com.zalvinia.sarah.testing.DemoHome.findText;
import static com.zalvinia.sarah.testing.DemoHome.answer;
import static com.zalvinia.sarah.testing.DemoHome.button;
import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.row;
import static com.zalvinia.sarah.testing.DemoHome.rowWith;
import static com.zalvinia.sarah.testing.DemoHome.rowWithView;
import static com.zalvinia.sarah.testing.DemoHome.tapRow;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.tapMenuRow;
import static com.zalvinia.sarah.testing.DemoHome.tapRowView;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static com.zalvinia.sarah.testing.DemoHome.tapAgain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.view.inputmethod.EditorInfo;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.activities.SelectIconActivity;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.fragments.EditSceneFragment;
import com.zalvinia.sarah.fragments.ScenesFragment;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.Condition;
import com.zalvinia.sarah.dialogs.SelectComponentDialogFragment;
import com.zalvinia.sarah.fragments.AutomationFragment;
import com.zalvinia.sarah.fragments.EditAutomationFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SceneListButton;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 56-61: automations and scenes of the demo home, listed, switched and edited, and their icons. */
@RunWith(RobolectricTestRunner.class)
public class AutomationTest {

    /**
     * Ids of two automations and a scene in the demo home.
     */
    private static final int EVENING_LIGHTS = 18;
    private static final int TERRACE_DOOR = 19;
    private static final int LEAVE_HOME = 17;

    @Rule
    public final DemoHome home = DemoHome.start();
    private final MainActivity main = home.main;

    /** Job 56. */
    @Test
    public void tappingAnAutomationSwitchesItAndShowsItsLogic() throws InterruptedException {
        tapMenuRow(main, "Automation");
        AutomationFragment screen = (AutomationFragment) main.getCurrentFragment();
        SceneListButton button = button(screen, EVENING_LIGHTS);
        // The other automation, 19, is listed as well.
        assertNotNull(button(screen, 19));

        // The first tap on the front turns the active automation off and leaves the back hidden; a
        // second tap turns it on and shows the back with its IF and THEN logic.
        tap(button, R.id.sceneFront);
        Utils.data().invalidate();
        assertFalse(Utils.data().getAction(EVENING_LIGHTS).isActive());
        assertFalse(button.isBackVisible());

        tapAgain(button.findViewById(R.id.sceneFront));
        Utils.data().invalidate();
        assertTrue(Utils.data().getAction(EVENING_LIGHTS).isActive());
        assertTrue(button.isBackVisible());
        View back = button.findViewById(R.id.sceneBackItems);
        assertNotNull(findText(back, main.getString(R.string.AUTOMATION_IF)));
        // The condition text holds a line break between the condition's name and its rule.
        assertNotNull(findText(back, "Time of day\nTime of day = 19:00"));
        assertNotNull(findText(back, main.getString(R.string.AUTOMATION_THEN)));
        assertNotNull(findText(back, "Start scene Evening"));
    }

    /** Job 57. */
    @Test
    public void editorRenamesFavoursAndDeletesTheAutomation() {
        EditAutomationFragment editor = home.openAutomationEditor(EVENING_LIGHTS);
        StickyListHeadersListView list = editor.getView().findViewById(R.id.listView);

        SarahEditText name = rowWithView(list, R.id.value).findViewById(R.id.value);
        assertEquals("Evening lights", name.getText().toString());
        name.setText("Night lights");
        // The new name is saved through the keyboard's Done action; idle lets it reach both the
        // title and the store.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Night lights", text(editor.getView(), R.id.sceneTitle));
        Utils.data().invalidate();
        assertEquals("Night lights", Utils.data().getAction(EVENING_LIGHTS).getTitle());

        // The automation starts as a favourite; the tick row clears that and leaves the stored
        // user's email unchanged.
        assertTrue(Utils.isFavorite(Utils.data().getAction(EVENING_LIGHTS)));
        tapRowView(list, R.id.tick);
        Utils.data().invalidate();
        assertFalse(Utils.isFavorite(Utils.data().getAction(EVENING_LIGHTS)));
        assertEquals("demo@example.com", Utils.data().getUser().getEmail());

        // Delete asks first; yes removes the automation and returns to the automation list, where
        // its button is gone.
        tapRowView(list, R.id.btnDeleteAutomation);
        answer(true);
        Utils.data().invalidate();
        assertNull(Utils.data().getAction(EVENING_LIGHTS));
        AutomationFragment automations = (AutomationFragment) main.getCurrentFragment();
        assertNull(button(automations, EVENING_LIGHTS));
    }

    /** Job 58. */
    @Test
    public void conditionChosenInTheSelectorIsAddedToTheIfBlock() {
        EditAutomationFragment editor = home.openAutomationEditor(TERRACE_DOOR);
        // Choosing Evening lights' finished-successfully item in the IF selector must store an
        // action condition with subtype is_active, in block 0 and not as a trigger.
        select(editor, R.id.btnAddCondition, "Automations", "Evening lights", R.id.finishedSuccessfullyItem);

        Utils.data().invalidate();
        Condition added = null;
        for (Condition condition : Utils.data().getAction(TERRACE_DOOR).getConditions()) {
            // The last condition of type action is taken as the one just added.
            if ("action".equals(condition.getType())) {
                added = condition;
            }
        }
        assertNotNull(added);
        assertEquals("is_active", added.getSubtype());
        assertEquals(EVENING_LIGHTS, (int) added.getRelatedActionId());
        assertEquals(0, added.getConditionBlock());
        assertFalse(added.isTrigger());
        String shown = "Evening lights - " + main.getString(R.string.ACTION_AUTOMATION_IS_ACTIVE);
        assertTrue(rowWith(editor.getView().findViewById(R.id.listView), shown) >= 0);
    }

    /** Job 59. */
    @Test
    public void commandsAreAddedAndDeletedInTheThenList() {
        EditAutomationFragment editor = home.openAutomationEditor(TERRACE_DOOR);
        StickyListHeadersListView list = editor.getView().findViewById(R.id.listView);
        // Starting the Good morning scene adds a start command; the delay row is then deleted
        // after a yes.
        select(editor, R.id.btnAddAction, "Scenes", "Good morning", R.id.startMoodItem);

        String started = main.getString(R.string.COMMAND_START_MOOD) + " Good morning";
        assertTrue(rowWith(list, started) >= 0);
        tap(row(list, "Delay: 120"), R.id.itemDelete);
        answer(true);

        Utils.data().invalidate();
        List<Integer> kept = new ArrayList<>();
        for (Command command : Utils.data().getAction(TERRACE_DOOR).getCommands()) {
            kept.add(command.getId());
            // Ids above 14 are taken as the newly added command, which must start action 15.
            if (command.getId() > 14) {
                assertEquals("start", command.getActionType());
                assertEquals(15, (int) command.getAction());
            }
        }
        // Three commands remain, id 13 is no longer among them, and no Delay: 120 row is shown.
        assertEquals(3, kept.size());
        assertFalse(kept.contains(13));
        assertEquals(-1, rowWith(list, "Delay: 120"));
    }

    /** Job 60. */
    @Test
    public void sceneEditorSavesConfirmationAndCommandsAndDeletesTheScene() {
        // Scenes are reached from the bottom navigation; in edit mode the settings icon of Leave
        // home opens its editor.
        tap(main.findViewById(R.id.btnNavScenes));
        ScenesFragment scenes = (ScenesFragment) main.getCurrentFragment();
        tap(scenes.getView(), R.id.btnEdit);
        tap(button(scenes, LEAVE_HOME), R.id.settings);
        EditSceneFragment editor = (EditSceneFragment) main.getCurrentFragment();
        StickyListHeadersListView list = editor.getView().findViewById(R.id.listView);

        // The toggle turns confirmation off for the scene.
        tapRowView(list, R.id.toggle_button);
        Utils.data().invalidate();
        assertFalse(Utils.data().getAction(LEAVE_HOME).requiresConfirmation());

        tap(row(list, "Reading lamp"), R.id.itemDelete);
        answer(true);
        Utils.data().invalidate();
        // Deleting the Reading lamp command after a yes leaves two commands and removes its row.
        assertEquals(2, Utils.data().getAction(LEAVE_HOME).getCommands().size());
        assertEquals(-1, rowWith(list, "Reading lamp"));

        tapRowView(list, R.id.btnDeleteScene);
        answer(true);
        Utils.data().invalidate();
        assertNull(Utils.data().getAction(LEAVE_HOME));
        // Deleting the scene returns to the same scenes fragment instance, which no longer has its
        // button.
        assertSame(scenes, main.getCurrentFragment());
        assertNull(button(scenes, LEAVE_HOME));
    }

    /** Job 61. */
    @Test
    public void iconChosenFromTheCollectionIsSavedForTheAutomation() {
        EditAutomationFragment editor = home.openAutomationEditor(EVENING_LIGHTS);
        tapRowView(editor.getView().findViewById(R.id.listView), R.id.iconFrame);

        // The icon row starts SelectIconActivity for a result; the test builds that activity with
        // Robolectric from the recorded intent and later hands its result back to main.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<SelectIconActivity> controller = Robolectric.buildActivity(SelectIconActivity.class, request).setup();
        SelectIconActivity icons = controller.get();
        idle();
        GridView grid = icons.findViewById(R.id.gridView);
        assertEquals(6, grid.getAdapter().getCount()); // the five scene icons and the plus cell
        int position = -1;
        // The loop stops before the last cell, the plus cell, so only icon cells are cast to
        // Resource; position stays -1 if no icon has id 144.
        for (int i = 0; i < grid.getAdapter().getCount() - 1; i++) {
            if (((Resource) grid.getAdapter().getItem(i)).getId() == 144) {
                position = i;
            }
        }
        grid.performItemClick(null, position, 0);
        tap(icons.findViewById(R.id.btnSave));
        assertTrue(icons.isFinishing());
        // The icon screen is torn down before its result code and intent are delivered to main, as
        // a finished activity's would be.
        controller.pause().stop().destroy();
        shadowOf(main).receiveResult(request, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        idle();

        Utils.data().invalidate();
        assertEquals(144, Utils.data().getAction(EVENING_LIGHTS).getIcon());
    }

    // --- helpers ---

    /** The component selector the automation editor has open. */
    static SelectComponentDialogFragment selector(EditAutomationFragment editor) {
        // The selector is a child fragment of the editor, found under its simple class name as
        // tag; the test fails if it is not open.
        SelectComponentDialogFragment selector = (SelectComponentDialogFragment) editor.getChildFragmentManager()
                .findFragmentByTag(SelectComponentDialogFragment.class.getSimpleName());
        assertNotNull(selector);
        return selector;
    }

    /**
     * The editor's add button opens the selector: the group's row, the component's row, its item,
     * then OK, which is off until the item is chosen.
     */
    private static void select(EditAutomationFragment editor, int addButton, String group, String component, int item) {
        tapRowView(editor.getView().findViewById(R.id.listView), addButton);
        SelectComponentDialogFragment selector = selector(editor);
        StickyListHeadersListView choices = selector.getView().findViewById(R.id.listView);
        View ok = selector.getView().findViewById(R.id.btnOk);
        tapRow(choices, group);
        tapRow(choices, component);
        // OK must be disabled after the component row and enabled only once the item is tapped.
        assertFalse(ok.isEnabled());
        tapRowView(choices, item);
        assertTrue(ok.isEnabled());
        tap(ok);
    }
}
