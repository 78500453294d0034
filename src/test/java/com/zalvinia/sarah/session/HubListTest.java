package com.zalvinia.sarah.session;

import static com.zalvinia.sarah.testing.Home.answer;
import static com.zalvinia.sarah.testing.Home.idleUntil;
import static com.zalvinia.sarah.testing.Home.shownRow;
import static com.zalvinia.sarah.testing.Home.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.zalvinia.sarah.utils.SarahId;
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

    /** Job 8: Add, log in on the hub (tcp 8882), Done: the new hub is listed under its account name. */
    @Test
    public void addedHubIsSavedUnderItsAccountName() throws Exception {
        hub = LocalHub.start(8882);
        hub.answerEnrolment();
        openSwitchScreen(LocalHub.enrolledHub("Home", "s1", true));
        hubListView().findViewById(R.id.btnEdit).performClick();
        tap(hubListView(), R.id.btnAdd);
        View form = login.getCurrentFragment().getView();
        assertTrue(login.getCurrentFragment() instanceof AddSarahFragment);
        ((EditText) form.findViewById(R.id.accountNameEditText)).setText("Cottage");
        ((EditText) form.findViewById(R.id.usernameEditText)).setText("anna");
        ((EditText) form.findViewById(R.id.passwordEditText)).setText("secret");
        ((EditText) form.findViewById(R.id.serverEditText)).setText("127.0.0.1");
        form.findViewById(R.id.btnLogin).performClick();

        assertEquals("anna", hub.data(hub.awaitRequest("add", "sarah", 30000)).get("user_login").getAsString());
        // The test connection to the fixed broker host is refused here, which the form shows.
        View error = form.findViewById(R.id.errorMessage);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(LocalHub.blockedHosts().contains("mq.broker.example"));
        tap(form, R.id.btnDone);

        SarahIds ids = SarahIds.loadSarahIds();
        assertEquals(2, ids.size());
        assertEquals("Cottage", ids.get(1).getSettingName());
        assertEquals("s9", ids.get(1).getSarahId());
        assertFalse(ids.get(1).isSelected());
        assertTrue(login.getCurrentFragment() instanceof SwitchSarahFragment);
    }

    /** Job 9: deleting a hub drops it and its database; deleting the current one also disconnects. */
    @Test
    public void removedHubsLoseTheirDatabases() throws Exception {
        hub = LocalHub.start();
        hub.connectApp(RuntimeEnvironment.getApplication()); // the current hub "Home" is s1
        File homeDb = new File(Sarah.getInstance().getDatabasePath(RuntimeEnvironment.getApplication(), "s1", LocalHub.CLIENT_ID));
        File officeDb = new File(Sarah.getInstance().getDatabasePath(RuntimeEnvironment.getApplication(), "s2", LocalHub.CLIENT_ID));
        assertTrue(officeDb.createNewFile());
        openSwitchScreen(LocalHub.enrolledHub("Home", "s1", true), LocalHub.enrolledHub("Office", "s2", false));
        hubListView().findViewById(R.id.btnEdit).performClick();

        deleteRow("Office");
        assertFalse(officeDb.exists());
        assertTrue(homeDb.exists());
        assertTrue(Sarah.getInstance().isConnected());
        assertEquals(1, SarahIds.loadSarahIds().size());

        deleteRow("Home");
        assertFalse(homeDb.exists());
        assertFalse(Sarah.getInstance().isConnected());
        assertTrue(SarahIds.loadSarahIds().isEmpty());
    }

    /** The switch screen as the menu's Switch Sarah row opens it (LoginActivity.startInForcedSwitchSarahMode). */
    private void openSwitchScreen(SarahId... saved) {
        SarahIds ids = new SarahIds();
        for (SarahId id : saved) {
            ids.add(id);
        }
        ids.save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("fsss", true);
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private View hubListView() {
        return login.getCurrentFragment().getView();
    }

    private void deleteRow(String name) {
        ListView list = hubListView().findViewById(R.id.listView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        shownRow(list, R.id.label, name).findViewById(R.id.delete_icon).performClick();
        answer(true);
    }
}
