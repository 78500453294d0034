package com.zalvinia.sarah.session;

import static com.zalvinia.sarah.testing.Home.idle;
import static com.zalvinia.sarah.testing.Home.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.dialogs.MessageDialogFragment;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.SarahIds;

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
        hub.close();
    }

    /** Job 1, first hop: the CSR goes to the hub on tcp 8882; the answer's key opens the TLS hop. */
    @Test
    public void enrolmentSendsTheCsrAndStartsTheTlsHopWithTheAnswer() throws Exception {
        hub = LocalHub.start(8882);
        hub.answerEnrolment();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnConnect).performClick();
        ((EditText) login.findViewById(R.id.serverEditText)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("anna");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("secret");
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        login.findViewById(R.id.btnLogin).performClick();

        JsonObject sent = hub.data(hub.awaitRequest("add", "sarah", 30000));
        assertEquals("anna", sent.get("user_login").getAsString());
        assertEquals("secret", sent.get("user_password").getAsString());
        assertTrue(sent.get("client_id").getAsString().startsWith("c"));
        assertTrue(sent.get("client_key_csr").getAsString().contains("BEGIN CERTIFICATE REQUEST"));

        // The answer is accepted: its key and certificate open the TLS hop to the fixed service host,
        // which the guard refuses here; the user is told there is no connection, and nothing is saved.
        TextView error = login.findViewById(R.id.errorMessage);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(LocalHub.blockedHosts().contains("mq.service.example"));
        assertEquals(login.getString(R.string.NO_CONNECTION_TITLE), error.getText().toString());
        assertTrue(SarahIds.loadSarahIds().isEmpty());
    }

    /** Job 2: with no hub answering the broadcast, the user is offered a retry after 5 s. */
    @Test
    public void discoveryWithoutAnswersOffersARetry() throws Exception {
        hub = LocalHub.start(); // only for its guard: the broadcast must not leave this machine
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
