/*
 * Robolectric tests of the switch screen's hub list, run against a LocalHub started in the test
 * JVM: one enrols a new hub through the add form, the other deletes saved hubs and checks their
 * database files and the connection. Each test must assign hub before anything can fail, since
 * close() calls hub.close() after every test without a null check.
 */
package com.zalvinia.sarah.session;

import static com.zalvinia.sarah.testing.Home.answer;
import static com.zalvinia.sarah.testing.Home.idleUntil;
import static com.zalvinia.sarah.testing.Home.shownRow;
import static com.zalvinia.sarah.testing.Home.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.fragments.AddSarahFragment;
import com.zalvinia.sarah.fragments.SwitchSarahFragment;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.SarahIds;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 8 and 9: the hub list of the switch screen, adding a hub (enrolment) and removing hubs. */
@RunWith(RobolectricTestRunner.class)
public class HubListTest {

    private LocalHub hub;
    private LoginActivity login;

    @After
    public void close() {
        hub.close();
    }

    /** Job 8: Add, log in on the hub (tcp 8882; another phone's answer comes first), Done: the new hub is listed under its account name. */
    @Test
    public void addedHubIsSavedUnderItsAccountName() throws Exception {
        hub = LocalHub.start();
        // A retained answer from another phone is published first, so the form must wait for the
        // answer to its own request rather than take the first one it sees.
        hub.otherPhonesEnrolmentAnswer();
        openSwitchScreen("Home");
        hubListView().findViewById(R.id.btnEdit).performClick();
        tap(hubListView(), R.id.btnAdd);
        View form = login.getCurrentFragment().getView();
        assertTrue(login.getCurrentFragment() instanceof AddSarahFragment);
        ((EditText) form.findViewById(R.id.accountNameEditText)).setText("Cottage");
        ((EditText) form.findViewById(R.id.usernameEditText)).setText("anna");
        ((EditText) form.findViewById(R.id.passwordEditText)).setText("holiday"); // the hub's second home
        ((EditText) form.findViewById(R.id.serverEditText)).setText("127.0.0.1");
        form.findViewById(R.id.btnLogin).performClick();

        // awaitRequest idles the main looper for up to 30 s until an "add" request on the sarah
        // topic arrives; data() returns its raw JSON, which must carry the username typed above.
        assertEquals("anna", hub.data(hub.awaitRequest("add", "sarah", 30000)).get("user_login").getAsString());
        // The test connection to the fixed broker host (this machine, by the hosts file) succeeds: a tick.
        View tick = form.findViewById(R.id.progress_tick);
        // idleUntil keeps running the looper until the tick shows, because the connection test
        // finishes asynchronously.
        idleUntil(() -> tick.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.errorMessage).getVisibility());
        tap(form, R.id.btnDone);

        // The saved list now holds "Home" at index 0 and the new hub at index 1 with sarah id s2,
        // and the new hub is not selected, so adding does not switch away from the current hub.
        SarahIds ids = SarahIds.loadSarahIds();
        assertEquals(2, ids.size());
        assertEquals("Cottage", ids.get(1).getSettingName());
        assertEquals("s2", ids.get(1).getSarahId());
        assertFalse(ids.get(1).isSelected());
        assertTrue(login.getCurrentFragment() instanceof SwitchSarahFragment);
    }

    /** Job 9: deleting a hub drops it and its database; deleting the current one also disconnects. */
    @Test
    public void removedHubsLoseTheirDatabases() throws Exception {
        hub = LocalHub.startWith("Home", "Office");
        hub.logIn(); // the current hub "Home" is s1
        // The ping on a _data path shows that the database of s1 has arrived.
        assertNotNull("a ping once the database arrived", hub.awaitRequest("ping", "_data", 20000));
        SarahIds saved = SarahIds.loadSarahIds();
        File homeDb = new File(Sarah.getInstance().getDatabasePath(RuntimeEnvironment.getApplication(), "s1", saved.get(0).getClientId()));
        File officeDb = new File(Sarah.getInstance().getDatabasePath(RuntimeEnvironment.getApplication(), "s2", saved.get(1).getClientId()));
        // Office's database file is created by hand, and createNewFile returning true shows it did
        // not exist yet, so the later check that it is gone is meaningful.
        assertTrue(officeDb.createNewFile());
        // No names are passed, so the two hubs saved above are kept.
        openSwitchScreen();
        hubListView().findViewById(R.id.btnEdit).performClick();

        deleteRow("Office");
        assertFalse(officeDb.exists());
        assertTrue(homeDb.exists());
        // Deleting a hub that is not current leaves the connection up.
        assertTrue(Sarah.getInstance().isConnected());
        assertEquals(1, SarahIds.loadSarahIds().size());

        deleteRow("Home");
        assertFalse(homeDb.exists());
        assertFalse(Sarah.getInstance().isConnected());
        assertTrue(SarahIds.loadSarahIds().isEmpty());
    }

    /** The switch screen as the menu's Switch Sarah row opens it (LoginActivity.startInForcedSwitchSarahMode). */
    private void openSwitchScreen(String... saved) throws Exception {
        // With names given, the hubs are saved before the activity is built, so the list shows
        // them.
        if (saved.length > 0) {
            hub.saveHubs(saved);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("fsss", true);
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private View hubListView() {
        return login.getCurrentFragment().getView();
    }

    private void deleteRow(String name) {
        ListView list = hubListView().findViewById(R.id.listView);
        // Measuring and laying out give the ListView a size, so it creates row views; without
        // them, shownRow finds no row to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        shownRow(list, R.id.label, name).findViewById(R.id.delete_icon).performClick();
        answer(true);
    }
}
