/*
 * Checks rules the automation screens must keep, on the demo home that the DemoHome rule starts
 * for every test. An automation added after a delete gets its own id and asks a question before
 * leaving while it is incomplete. Favouring an automation again leaves the stored favourites as
 * they were. A trigger added after the selector's welcome lands in the next OR block. Each test
 * acts through taps and dialog answers, then invalidates and rereads Utils.data() to check what
 * was stored.
 */
package com.zalvinia.sarah.automation;

import static com.zalvinia.sarah.testing.DemoHome.answer;
import static com.zalvinia.sarah.testing.DemoHome.button;
import static com.zalvinia.sarah.testing.DemoHome.rowWith;
import static com.zalvinia.sarah.testing.DemoHome.rowWithView;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.tapAgain;
import static com.zalvinia.sarah.testing.DemoHome.tapMenuRow;
import static com.zalvinia.sarah.testing.DemoHome.tapRow;
import static com.zalvinia.sarah.testing.DemoHome.tapRowView;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Condition;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.dialogs.SelectComponentDialogFragment;
import com.zalvinia.sarah.fragments.AutomationFragment;
import com.zalvinia.sarah.fragments.EditAutomationFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The rules the automation jobs rest on: new ids, incomplete automations, favourites, OR blocks. */
@RunWith(RobolectricTestRunner.class)
public class AutomationRulesTest {

    /**
     * Action ids of two automations in the demo home.
     */
    private static final int EVENING_LIGHTS = 18;
    private static final int TERRACE_DOOR = 19;

    /**
     * The rule starts the demo home for each test; main can read home.main in its initializer
     * because the home field is initialized first.
     */
    @Rule
    public final DemoHome home = DemoHome.start();
    private final MainActivity main = home.main;

    @Test
    public void anAutomationAddedAfterADeleteIsNewAndWarnsWhenLeftIncomplete() {
        tapMenuRow(main, "Automation");
        AutomationFragment automations = (AutomationFragment) main.getCurrentFragment();
        tap(automations.getView(), R.id.btnEdit);
        // Edit mode shows the delete icons; answering yes confirms the delete of Evening lights.
        tap(button(automations, EVENING_LIGHTS), R.id.deleteIcon);
        answer(true);
        Utils.data().invalidate();
        assertEquals(null, Utils.data().getAction(EVENING_LIGHTS));

        // Add asks for a name in a dialog, and OK opens the editor for the new automation.
        tap(automations.getView(), R.id.btnAdd);
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.edit)).setText("Garden lights");
        tap(input.findViewById(R.id.btnOk));

        EditAutomationFragment editor = (EditAutomationFragment) main.getCurrentFragment();
        assertEquals("Garden lights", text(editor.getView(), R.id.sceneTitle));
        Utils.data().invalidate();
        // The other automation is untouched, and the new one is read under the id the main
        // activity now holds, with type 2000.
        assertEquals("Terrace door opened", Utils.data().getAction(TERRACE_DOOR).getTitle());
        Action added = Utils.data().getAction(main.getAction().getId());
        assertEquals("Garden lights", added.getTitle());
        assertEquals(2000, (int) added.getType());

        // Back on the incomplete automation keeps the editor and shows a question; answering no
        // returns to the list, where both the remaining and the new automation have buttons.
        tap(editor.getView(), R.id.btnBack);
        assertSame(editor, main.getCurrentFragment());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(false);
        assertSame(automations, main.getCurrentFragment());
        assertNotNull(button(automations, TERRACE_DOOR));
        assertNotNull(button(automations, added.getId()));
    }

    @Test
    public void favouringAnAutomationAgainKeepsTheOtherFavourites() throws InterruptedException {
        List<String> before = favourites();
        EditAutomationFragment editor = home.openAutomationEditor(EVENING_LIGHTS);
        StickyListHeadersListView list = editor.getView().findViewById(R.id.listView);
        View tick = rowWithView(list, R.id.tick).findViewById(R.id.tick);
        // Two taps set the favourite and clear it again; the sorted favourites must equal those
        // from before, so no other favourite is lost, and the stored user's email stays the same.
        tap(tick);
        tapAgain(tick);

        assertEquals(before, favourites());
        assertEquals("demo@example.com", Utils.data().getUser().getEmail());
    }

    @Test
    public void aTriggerAddedAfterTheWelcomeOpensTheNextOrBlock() throws InterruptedException {
        EditAutomationFragment editor = home.openAutomationEditor(TERRACE_DOOR);
        StickyListHeadersListView list = editor.getView().findViewById(R.id.listView);
        // The add-OR-trigger row opens the selector, which first shows its welcome screen; OK
        // hides it and records that it was seen.
        tapRowView(list, R.id.btnAddOrTrigger);

        SelectComponentDialogFragment selector = AutomationTest.selector(editor);
        View welcome = selector.getView().findViewById(R.id.welcomeScreen);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        tap(selector.getView(), R.id.btnOk);
        assertEquals(View.GONE, welcome.getVisibility());
        assertTrue(Settings.getInstance().hasSeenAutomationWelcome());

        StickyListHeadersListView choices = selector.getView().findViewById(R.id.listView);
        tapRow(choices, "Scenes");
        tapRow(choices, "Leave home");
        // For the chosen scene, the always trigger type must be offered.
        assertTrue(rowWith(choices, main.getString(R.string.AUTOMATION_TRIGGER_TYPE_ALWAYS)) >= 0);
        tapRowView(choices, R.id.finishedSuccessfullyItem);
        tapAgain(selector.getView().findViewById(R.id.btnOk));

        Utils.data().invalidate();
        Condition trigger = null;
        for (Condition condition : Utils.data().getAction(TERRACE_DOOR).getConditions()) {
            // The new trigger is the condition in block 1, the block after the existing one; if
            // several match, the last one wins.
            if (condition.getConditionBlock() == 1) {
                trigger = condition;
            }
        }
        assertNotNull(trigger);
        assertTrue(trigger.isTrigger());
        assertEquals("always", trigger.getTriggerType());
        assertEquals("finished_successfully", trigger.getSubtype());
        // The related action must be 17, the Leave home scene chosen in the selector.
        assertEquals(17, (int) trigger.getRelatedActionId());
        assertTrue(rowWith(list, "Leave home - " + main.getString(R.string.ACTION_FINISHED_SUCCESSFULLY)) >= 0);
    }

    // --- helpers ---

    /** The stored favourites, as "device/action" pairs in order. */
    private static List<String> favourites() {
        // Invalidated first so the favourites are read fresh; they are sorted so that the
        // comparison ignores the store's order.
        Utils.data().invalidate();
        List<String> list = new ArrayList<>();
        for (Favorite favorite : Utils.data().getFavorites()) {
            list.add(favorite.getDeviceId() + "/" + favorite.getActionId());
        }
        java.util.Collections.sort(list);
        return list;
    }
}
