package com.zalvinia.sarah.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.fragments.DashboardFragment;
import com.zalvinia.sarah.fragments.MenuFragment;
import com.zalvinia.sarah.fragments.SelectDisplayModeFragment;
import com.zalvinia.sarah.fragments.SelectLanguageSarahFragment;
import com.zalvinia.sarah.fragments.SelectStartViewSarahFragment;
import com.zalvinia.sarah.fragments.ViewFragment;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.WrapperView;

/** Jobs 69-72: the user settings of the Menu tab, driven in demo mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    private static final int GROUND_FLOOR_VIEW = 1;

    private MainActivity main;

    @Before
    public void openMenuOfDemoHome() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btnNavMenu).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void leaveDemoMode() {
        Sarah.getInstance().removeListener(main);
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    @Test
    public void languageChoiceIsSentAndRestartsTheAppInIt() {
        menuRow(R.string.MENU_CELL_LANGUAGE);
        SelectLanguageSarahFragment screen = (SelectLanguageSarahFragment) main.getCurrentFragment();
        ListView list = screen.getView().findViewById(R.id.listView);
        assertEquals(2, list.getCount());

        clickListRow(list, "Deutsch");

        assertEquals("de", Utils.data().getUser().getLanguage());
        assertEquals("Wohnzimmer", Utils.data().getArea(4).getTitle());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void chosenStartViewIsShownOnTheNextLaunch() {
        menuRow(R.string.MENU_CELL_START_VIEW);
        ListView list = main.getCurrentFragment().getView().findViewById(R.id.listView);
        clickListRow(list, "Ground floor");
        assertEquals(GROUND_FLOOR_VIEW, Settings.getInstance().getStartViewId());

        relaunch();
        assertTrue(main.findViewById(R.id.btnNavMenu).isSelected());
        ViewFragment shown = (ViewFragment) main.getCurrentFragment();
        assertEquals(GROUND_FLOOR_VIEW, shown.getArguments().getInt("id"));
    }

    @Test
    public void startViewThatNoLongerExistsFallsBackToTheDashboardOnce() {
        Settings.getInstance().setStartViewId(99);

        relaunch();

        assertTrue(main.getCurrentFragment() instanceof DashboardFragment);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.START_SCREEN_NOT_PRESENT),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertEquals(SelectStartViewSarahFragment.DASHBOARD_VIEW_ID, Settings.getInstance().getStartViewId());
    }

    @Test
    public void landscapeDisplayModeTurnsTheScreenAndTheLayouts() {
        menuRow(R.string.MENU_CELL_DISPLAY_MODE);
        assertTrue(main.getCurrentFragment() instanceof SelectDisplayModeFragment);
        ListView list = main.getCurrentFragment().getView().findViewById(R.id.listView);

        clickListRow(list, "Landscape");

        assertEquals(2, Settings.getInstance().getDisplayMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertFalse(UI.isPortrait(main));
        main.getCurrentFragment().getView().findViewById(R.id.btnBack).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getCurrentFragment() instanceof MenuFragment);
        assertEquals("landscape Menu", View.VISIBLE, main.getCurrentFragment().getView().findViewById(R.id.btnSettings).getVisibility());
    }

    @Test
    public void editedEmailIsSentAndShownInTheMenu() {
        View row = menuRow(R.string.MENU_CELL_EMAIL);
        row.findViewById(R.id.edit).requestFocus();
        ShadowLooper.idleMainLooper();

        Dialog input = ShadowDialog.getLatestDialog();
        assertNotNull(input);
        ((TextView) input.findViewById(R.id.edit)).setText("new.mail@example.com");
        input.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();

        Utils.data().invalidateUser();
        assertEquals("new.mail@example.com", Utils.data().getUser().getEmail());
        View shown = menuRow(R.string.MENU_CELL_EMAIL, false);
        assertEquals("new.mail@example.com", ((TextView) shown.findViewById(R.id.edit)).getText().toString());
    }

    @Test
    public void rejectedEmailIsNotSentAndEditReopensTheInputWithIt() {
        enterInRow(R.string.MENU_CELL_EMAIL, "not-an-address");

        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(containsText(question.getWindow().getDecorView(), main.getString(R.string.INVALID_EMAIL_TITLE)));
        ((android.support.v7.app.AlertDialog) question).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Utils.data().invalidateUser();
        assertEquals("demo@example.com", Utils.data().getUser().getEmail());
        assertEquals(1, shownInputDialogs());
        Dialog input = ShadowDialog.getLatestDialog();
        assertEquals("not-an-address", ((TextView) input.findViewById(R.id.edit)).getText().toString());
    }

    @Test
    public void rejectedPhoneIsDroppedOnCancelAndAValidOneIsSent() {
        enterInRow(R.string.MENU_CELL_PHONE, "12ab");
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(containsText(question.getWindow().getDecorView(), main.getString(R.string.INVALID_PHONE_TITLE)));
        ((android.support.v7.app.AlertDialog) question).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shownInputDialogs());
        assertEquals("", ((TextView) menuRow(R.string.MENU_CELL_PHONE, false).findViewById(R.id.edit)).getText().toString());

        enterInRow(R.string.MENU_CELL_PHONE, "+49 170 1234567");
        Utils.data().invalidateUser();
        assertEquals("+49 170 1234567", Utils.data().getUser().getCellPhone());
    }

    // --- helpers ---

    private void relaunch() {
        Sarah.getInstance().removeListener(main);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }
    /** Opens the input box of a user row (as a tap on its field does), types text and taps OK. */
    private void enterInRow(int label, String text) {
        menuRow(label, false).findViewById(R.id.edit).requestFocus();
        ShadowLooper.idleMainLooper();
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.edit)).setText(text);
        input.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int shownInputDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.btnOk) != null) {
                count++;
            }
        }
        return count;
    }


    private View menuRow(int label) {
        return menuRow(label, true);
    }

    /** Scrolls the Menu list to the row with this label; taps it if asked. Returns the row view. */
    private View menuRow(int label, boolean tap) {
        MenuFragment menu = (MenuFragment) main.getRootFragment(MainActivity.TAB_MENU);
        ListView list = innerList(menu.getView().findViewById(R.id.list));
        String text = main.getString(label);
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            ShadowLooper.idleMainLooper();
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            View wrapper = list.getChildAt(position - list.getFirstVisiblePosition());
            View item = ((WrapperView) wrapper).getItem();
            TextView name = item.findViewById(R.id.label);
            if (name != null && text.equals(name.getText().toString())) {
                if (tap) {
                    list.performItemClick(wrapper, position, list.getItemIdAtPosition(position));
                    ShadowLooper.idleMainLooper();
                }
                return item;
            }
        }
        throw new AssertionError("no menu row " + text);
    }

    static ListView innerList(View sticky) {
        return (ListView) ((android.view.ViewGroup) sticky).getChildAt(0);
    }

    static void clickListRow(ListView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (containsText(row, name)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no list row " + name);
    }

    static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
