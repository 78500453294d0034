package com.zalvinia.sarah.session;

import static com.zalvinia.sarah.testing.Home.idle;
import static com.zalvinia.sarah.testing.Home.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.dialogs.MessageDialogFragment;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.SarahId;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.Utils;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: first login on the login screen, hub discovery. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LocalHub hub;

    @After
    public void tearDown() {
        if (hub != null) {
            hub.close();
        }
        System.setSecurityManager(null);
    }

    private LoginActivity logIn(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnConnect).performClick();
        ((EditText) login.findViewById(R.id.serverEditText)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("anna");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /**
     * Job 1: the CSR goes to the hub on tcp 8882; the answer's key opens the TLS hop, and the home opens. Another
     * phone's answer, which comes first, is not taken for this one's.
     */
    @Test
    public void enrolmentOpensTheHomeOverTls() throws Exception {
        hub = LocalHub.start();
        hub.otherPhonesEnrolmentAnswer();
        LoginActivity login = logIn("secret");

        JsonObject sent = hub.data(hub.awaitRequest("add", "sarah", 30000));
        assertEquals("anna", sent.get("user_login").getAsString());
        assertTrue(sent.get("client_key_csr").getAsString().contains("BEGIN CERTIFICATE REQUEST"));
        // the ping on the fixed service host (this machine, by the hosts file), AES with the new key, is answered
        assertNotNull(hub.awaitRequest("ping", "_data", 30000));
        idleUntil(login::isFinishing);
        SarahId saved = SarahIds.loadSarahIds().getSelected();
        assertEquals("s1", saved.getSarahId());
        assertEquals(sent.get("client_id").getAsString(), saved.getClientId());

        Intent start = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, start).setup();
        assertNotNull(hub.awaitRequest("get_database", "_data", 20000));
        idleUntil(() -> Utils.data().getDevice(11) != null && "Reading lamp".equals(Utils.data().getDevice(11).getTitle()));
    }

    /** Job 1: a wrong password is refused at the hub's door: the user is told, and nothing is saved. */
    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        hub = LocalHub.start();
        LoginActivity login = logIn("wrong");
        TextView error = login.findViewById(R.id.errorMessage);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.NO_CONNECTION_TITLE), error.getText().toString());
        assertTrue(SarahIds.loadSarahIds().isEmpty());
    }

    /** Job 2: with no hub answering the broadcast, the user is offered a retry after 5 s. */
    @Test
    public void discoveryWithoutAnswersOffersARetry() throws Exception {
        // the broadcast must not leave this machine: sends beyond it are refused
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkConnect(String host, int port) {
                if (!host.equals("127.0.0.1")) {
                    throw new SecurityException("not beyond this machine: " + host);
                }
            }
        });
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnConnect).performClick();
        login.findViewById(R.id.serverSearchBtn).performClick();
        idle(5000);

        MessageDialogFragment question = (MessageDialogFragment) login.getSupportFragmentManager().findFragmentByTag("qd");
        assertNotNull("no 'server not found' question", question);
        assertEquals(login.getString(R.string.LOGIN_SERVER_NOT_FOUND), question.getArguments().getString("message"));
        assertEquals("", ((EditText) login.findViewById(R.id.serverEditText)).getText().toString());
    }
}
