package com.zalvinia.sarah.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.SSLResponse;
import com.zalvinia.sarah.fragments.AddSarahFragment;
import com.zalvinia.sarah.fragments.SwitchSarahFragment;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.SarahId;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 8 and 9: the hub list of the switch screen, adding a hub (enrolment) and removing hubs. */
@RunWith(RobolectricTestRunner.class)
public class HubListTest {

    private LocalHub hub;
    private LoginActivity login;

    @Before
    public void freshSettings() {
        Settings.getInstance().init(RuntimeEnvironment.getApplication());
        Settings.getInstance().purge();
    }

    @After
    public void close() {
        hub.close();
    }

    /** Job 8: Add, log in on the hub (tcp 8882), Done: the new hub is listed under its account name. */
    @Test
    public void addedHubIsSavedUnderItsAccountName() throws Exception {
        hub = LocalHub.start(8882);
        hub.answer("add", "sarah", request -> {
            JsonObject sent = hub.data(request);
            JsonObject answer = new JsonObject();
            answer.addProperty("signed_csr", LocalHub.signCsr(sent.get("client_key_csr").getAsString()));
            answer.addProperty("content_encryption_key", LoginTest.encryptFor(sent.get("client_pk").getAsString()));
            answer.addProperty("sarah_id", "s9");
            answer.addProperty("client_id", sent.get("client_id").getAsString());
            return LocalHub.reply(request, "add_response", Utils.gson().fromJson(answer, SSLResponse.class));
        });
        openSwitchScreen(LocalHub.enrolledHub("Home", "s1", true));
        hubListView().findViewById(R.id.btnEdit).performClick();
        hubListView().findViewById(R.id.btnAdd).performClick();
        ShadowLooper.idleMainLooper();
        View form = login.getCurrentFragment().getView();
        assertTrue(login.getCurrentFragment() instanceof AddSarahFragment);
        ((EditText) form.findViewById(R.id.accountNameEditText)).setText("Cottage");
        ((EditText) form.findViewById(R.id.usernameEditText)).setText("anna");
        ((EditText) form.findViewById(R.id.passwordEditText)).setText("secret");
        ((EditText) form.findViewById(R.id.serverEditText)).setText("127.0.0.1");
        form.findViewById(R.id.btnLogin).performClick();

        assertEquals("anna", hub.data(hub.awaitRequest("add", "sarah", 30000)).get("user_login").getAsString());
        // The test connection to the fixed broker host is refused here, which the form shows.
        TextView error = form.findViewById(R.id.errorMessage);
        for (int i = 0; i < 500 && error.getVisibility() != View.VISIBLE; i++) {
            hub.awaitRequest("none", "", 20);
        }
        assertTrue(LocalHub.blockedHosts().contains("mq.broker.example"));
        form.findViewById(R.id.btnDone).performClick();
        ShadowLooper.idleMainLooper();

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
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                row.findViewById(R.id.delete_icon).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
