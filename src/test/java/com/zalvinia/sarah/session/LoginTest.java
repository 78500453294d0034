package com.zalvinia.sarah.session;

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
import com.zalvinia.sarah.data.SSLResponse;
import com.zalvinia.sarah.dialogs.MessageDialogFragment;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1, 2 and 4: first login on the login screen, hub discovery, demo mode. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LocalHub hub;

    @Before
    public void freshSettings() {
        Settings.getInstance().init(RuntimeEnvironment.getApplication());
        Settings.getInstance().purge();
    }

    @After
    public void tearDown() {
        if (hub != null) {
            hub.close();
        }
        Utils.data().setDemoMode(false);
    }

    /** Job 1, first hop: the CSR goes to the hub on tcp 8882; the answer's key opens the TLS hop. */
    @Test
    public void enrolmentSendsTheCsrAndStartsTheTlsHopWithTheAnswer() throws Exception {
        hub = LocalHub.start(8882);
        hub.answer("add", "sarah", request -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("signed_csr", LocalHub.signCsr(hub.data(request).get("client_key_csr").getAsString()));
            answer.addProperty("content_encryption_key", encryptFor(hub.data(request).get("client_pk").getAsString()));
            answer.addProperty("sarah_id", "s9");
            answer.addProperty("client_id", hub.data(request).get("client_id").getAsString());
            return LocalHub.reply(request, "add_response", Utils.gson().fromJson(answer, SSLResponse.class));
        });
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
        for (int i = 0; i < 500 && error.getVisibility() != View.VISIBLE; i++) {
            hub.awaitRequest("none", "", 20);
        }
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
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        MessageDialogFragment question = (MessageDialogFragment) login.getSupportFragmentManager().findFragmentByTag("qd");
        assertNotNull("no 'server not found' question", question);
        assertEquals(login.getString(R.string.LOGIN_SERVER_NOT_FOUND), question.getArguments().getString("message"));
        assertEquals("", ((EditText) login.findViewById(R.id.serverEditText)).getText().toString());
    }

    /** Job 4: demo mode starts the main screen on the demo home, and its banner leads back out. */
    @Test
    public void demoModeStartsAndLeaves() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnDemoMode).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.demo).getVisibility());
        login.findViewById(R.id.btnStartDemoMode).performClick();
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) { // the demo home loads in the background
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            main = shadowOf(login).getNextStartedActivity();
        }
        assertNotNull("main screen not started", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(Utils.data().isDemoMode());
        assertEquals("Living room", Utils.data().getArea(4).getTitle());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity activity = controller.get();
        View banner = activity.findViewById(R.id.btnDeactivateDemoMode);
        assertNotNull(banner);
        banner.performClick();
        assertTrue(!Utils.data().isDemoMode());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Utils.data().setDemoMode(true); // its listener is on the demo backend
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    static String encryptFor(String publicKeyPem) {
        try {
            String body = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(new byte[32]));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
