/*
 * Drives the Menu-tab user settings of the demo home: language, start view, display mode, email
 * and phone. Every test starts from the Menu opened in @Before. relaunch replaces main with a
 * newly started MainActivity, after unregistering the old one from the backend, to check what a
 * next launch shows. Input rows are edited through the dialog that opens when their field gets
 * focus. shownInputDialogs counts showing dialogs that have an OK button, to tell whether the
 * input dialog came back.
 */
package com.zalvinia.sarah.settings;

import static com.zalvinia.sarah.testing.DemoHome.answer;
import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.menuRow;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.tapItem;
import static com.zalvinia.sarah.testing.DemoHome.tapRow;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static com.zalvinia.sarah.testing.DemoHome.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 69-72: the user settings of the Menu tab, driven in demo mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    /**
     * The view id that the start-view test expects after picking "Ground floor".
     */
    private static final int GROUND_FLOOR_VIEW = 1;

    @Rule
    public final DemoHome home = DemoHome.start();
    /**
     * Not final, because relaunch swaps in the new activity.
     */
    private MainActivity main = home.main;

    @Before
    public void openMenuOfDemoHome() {
        tap(main.findViewById(R.id.btnNavMenu));
    }

    @Test
    public void languageChoiceIsSentAndRestartsTheAppInIt() {
        openMenuRow(R.string.MENU_CELL_LANGUAGE);
        SelectLanguageSarahFragment screen = (SelectLanguageSarahFragment) main.getCurrentFragment();
        ListView list = screen.getView().findViewById(R.id.listView);
        // The language list has exactly two rows.
        assertEquals(2, list.getCount());

        tapRow(list, "Deutsch");

        // After tapping "Deutsch", the user's language is "de" and area 4 has its German title.
        // main finishes and starts MainActivity again, and the configuration locale is "de".
        assertEquals("de", Utils.data().getUser().getLanguage());
        assertEquals("Wohnzimmer", Utils.data().getArea(4).getTitle());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());

        // After the relaunch, the Menu shows the row "Sprache" and the bottom bar shows "Menü".
        relaunch(restart);
        tap(main.findViewById(R.id.btnNavMenu));
        assertNotNull(menuRow(main, "Sprache"));
        assertTrue(texts(main.findViewById(R.id.bottomLayout)).contains("Menü"));
    }

    @Test
    public void chosenStartViewIsShownOnTheNextLaunch() {
        openMenuRow(R.string.MENU_CELL_START_VIEW);
        tapRow((ListView) main.getCurrentFragment().getView().findViewById(R.id.listView), "Ground floor");
        // The chosen view's id is stored as the start view.
        assertEquals(GROUND_FLOOR_VIEW, Settings.getInstance().getStartViewId());

        relaunch(null);
        // On the next launch the Menu nav button is selected, and the current fragment is a
        // ViewFragment whose "id" argument is the chosen view.
        assertTrue(main.findViewById(R.id.btnNavMenu).isSelected());
        ViewFragment shown = (ViewFragment) main.getCurrentFragment();
        assertEquals(GROUND_FLOOR_VIEW, shown.getArguments().getInt("id"));
    }

    @Test
    public void startViewThatNoLongerExistsFallsBackToTheDashboardOnce() {
        // 99 is used as a start view id that the demo home does not have.
        Settings.getInstance().setStartViewId(99);

        relaunch(null);

        // The launch falls back to the dashboard and shows START_SCREEN_NOT_PRESENT. It also
        // stores DASHBOARD_VIEW_ID, so the next launch has a valid start view and no message.
        assertTrue(main.getCurrentFragment() instanceof DashboardFragment);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.START_SCREEN_NOT_PRESENT),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertEquals(SelectStartViewSarahFragment.DASHBOARD_VIEW_ID, Settings.getInstance().getStartViewId());
    }

    @Test
    public void landscapeDisplayModeTurnsTheScreenAndTheLayouts() {
        openMenuRow(R.string.MENU_CELL_DISPLAY_MODE);
        assertTrue(main.getCurrentFragment() instanceof SelectDisplayModeFragment);

        tapRow((ListView) main.getCurrentFragment().getView().findViewById(R.id.listView), "Landscape");

        // Landscape is stored as display mode 2 and applied at once as the requested orientation.
        assertEquals(2, Settings.getInstance().getDisplayMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertFalse(UI.isPortrait(main));
        // Back on the Menu, btnSettings must be visible in the landscape layout.
        tap(main.getCurrentFragment().getView(), R.id.btnBack);
        assertTrue(main.getCurrentFragment() instanceof MenuFragment);
        assertEquals("landscape Menu", View.VISIBLE, main.getCurrentFragment().getView().findViewById(R.id.btnSettings).getVisibility());
    }

    @Test
    public void editedEmailIsSentAndShownInTheMenu() {
        View row = openMenuRow(R.string.MENU_CELL_EMAIL);
        // Focus on the row's field opens the input dialog; idle lets it show before it is fetched.
        row.findViewById(R.id.edit).requestFocus();
        idle();

        Dialog input = ShadowDialog.getLatestDialog();
        assertNotNull(input);
        ((TextView) input.findViewById(R.id.edit)).setText("new.mail@example.com");
        tap(input.findViewById(R.id.btnOk));

        // The cached user is dropped so the email is read back as stored.
        Utils.data().invalidateUser();
        assertEquals("new.mail@example.com", Utils.data().getUser().getEmail());
        assertEquals("new.mail@example.com", text(menuRow(main, main.getString(R.string.MENU_CELL_EMAIL)), R.id.edit));
    }

    @Test
    public void rejectedEmailIsNotSentAndEditReopensTheInputWithIt() {
        enterInRow(R.string.MENU_CELL_EMAIL, "not-an-address");

        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(texts(question.getWindow().getDecorView()).contains(main.getString(R.string.INVALID_EMAIL_TITLE)));
        // Answering true to the invalid-email question stores nothing, so the demo email remains.
        // The single input dialog comes back holding the rejected text.
        answer(true);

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
        assertTrue(texts(question.getWindow().getDecorView()).contains(main.getString(R.string.INVALID_PHONE_TITLE)));
        // Answering false drops the input, leaving no input dialog and an empty phone row. A
        // number with "+" and spaces is then accepted and stored as typed.
        answer(false);
        assertEquals(0, shownInputDialogs());
        assertEquals("", text(menuRow(main, main.getString(R.string.MENU_CELL_PHONE)), R.id.edit));

        enterInRow(R.string.MENU_CELL_PHONE, "+49 170 1234567");
        Utils.data().invalidateUser();
        assertEquals("+49 170 1234567", Utils.data().getUser().getCellPhone());
    }

    // --- helpers ---

    private void relaunch(Intent intent) {
        // Without this, the old activity would stay registered with the Sarah singleton and get
        // every later reply too; a null intent means a default launch.
        Sarah.getInstance().removeListener(main);
        main = home.start(MainActivity.class, intent);
    }

    /** Taps the Menu row with this label (scrolled to, as laid out); returns the row. */
    private View openMenuRow(int label) {
        View row = menuRow(main, main.getString(label));
        tapItem(row);
        return row;
    }

    /** Opens the input box of a user row (as a tap on its field does), types text and taps OK. */
    private void enterInRow(int label, String text) {
        menuRow(main, main.getString(label)).findViewById(R.id.edit).requestFocus();
        idle();
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.edit)).setText(text);
        tap(input.findViewById(R.id.btnOk));
    }

    /**
     * Only dialogs still showing and containing R.id.btnOk are counted, so closed dialogs and
     * dialogs without that button are left out.
     */
    private int shownInputDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.btnOk) != null) {
                count++;
            }
        }
        return count;
    }
}
