package com.zalvinia.sarah.automation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.fragments.AutomationFragment;
import com.zalvinia.sarah.fragments.EditAutomationFragment;
import com.zalvinia.sarah.fragments.MenuFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SceneListButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Tests only: the demo home in a started MainActivity, and taps a user makes on its screens. */
public class DemoHome {

    public final MainActivity main;

    private DemoHome(MainActivity main) {
        this.main = main;
    }

    /** Demo mode with the bundled English home, MainActivity started. */
    public static DemoHome start() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return new DemoHome(main);
    }

    public void stop() {
        Sarah.getInstance().removeListener(main);
        idle();
        Utils.data().setDemoMode(false);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Automation (Menu), edit mode, then the settings handle of the automation's button. */
    public EditAutomationFragment openAutomationEditor(int actionId) {
        tapMenuRow("Automation");
        AutomationFragment automations = (AutomationFragment) main.getCurrentFragment();
        tap(automations.getView().findViewById(R.id.btnEdit));
        tap(button(automations, actionId).findViewById(R.id.settings));
        return (EditAutomationFragment) main.getCurrentFragment();
    }

    /** The button of this action in the grid of a scenes or automation screen, or null. */
    public static SceneListButton button(SarahFragment screen, int actionId) {
        ViewGroup grid = screen.getView().findViewById(R.id.fancy_grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof SceneListButton && ((SceneListButton) child).getScene().getId() == actionId) {
                return (SceneListButton) child;
            }
        }
        return null;
    }

    /** Taps the same view again: single-click listeners ignore a second tap within 600 ms (real time). */
    public static void tapAgain(View view) {
        try {
            Thread.sleep(650);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        tap(view);
    }

    /** Taps a view and lets the demo answer. */
    public static void tap(View view) {
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /** Opens the Menu tab and taps the row showing this text. */
    public void tapMenuRow(String title) {
        tapMenuRow(main, title);
    }

    /** Opens the Menu tab of this activity and taps the row showing this text. */
    public static void tapMenuRow(MainActivity main, String title) {
        tap(main.findViewById(R.id.btnNavMenu));
        MenuFragment menu = (MenuFragment) main.getRootFragment(MainActivity.TAB_MENU);
        StickyListHeadersListView list = menu.getView().findViewById(R.id.list);
        tapRow(list, title);
    }

    /** Taps the row of a sticky list whose view shows this text. */
    public static void tapRow(StickyListHeadersListView list, String text) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        int position = rowWith(list, text);
        assertTrue("no row " + text, position >= 0);
        inner(list).performItemClick(adapter.getView(position, null, inner(list)),
                position, adapter.getItemId(position));
        idle();
    }

    /** The list view inside a sticky list. */
    public static android.widget.ListView inner(StickyListHeadersListView list) {
        return (android.widget.ListView) list.getChildAt(0);
    }

    /** The position of the first row of a sticky list whose view shows this text, or -1. */
    public static int rowWith(StickyListHeadersListView list, String text) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (findText(adapter.getView(i, null, inner(list)), text) != null) {
                return i;
            }
        }
        return -1;
    }

    /** The row view (built by the list's own adapter) that shows this text. */
    public static View row(StickyListHeadersListView list, String text) {
        int position = rowWith(list, text);
        assertTrue("no row " + text, position >= 0);
        return ((ListAdapter) list.getAdapter()).getView(position, null, inner(list));
    }

    /** A row view (built by the list's own adapter) that holds a shown view with this id. */
    public static View rowWithView(StickyListHeadersListView list, int viewId) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, inner(list));
            View view = row.findViewById(viewId);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return row;
            }
        }
        throw new AssertionError("no row with view " + viewId);
    }

    /** The shown TextView under root whose text is exactly this, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the latest question dialog with its positive (true) or negative button. */
    public static void answer(boolean positive) {
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question instanceof android.support.v7.app.AlertDialog && question.isShowing());
        ((android.support.v7.app.AlertDialog) question).getButton(
                positive ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
        idle();
    }
}
