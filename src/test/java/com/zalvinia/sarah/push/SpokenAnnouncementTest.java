/*
 * Checks that a security announcement arriving from the hub is spoken once, in the language the
 * hub set. It also checks that the announcement is shown as a toast when the speech engine fails
 * to start. Each test starts a LocalHub, logs in and waits until the first sync has stored a since
 * value. It then takes the speech engine the application created and chooses that engine's init
 * result itself.
 */
package com.zalvinia.sarah.push;

import static com.zalvinia.sarah.testing.Home.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.speech.tts.TextToSpeech;

import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Job 76: a security announcement in a live update is spoken once (the live app against LocalHub). */
@RunWith(RobolectricTestRunner.class)
public class SpokenAnnouncementTest {

    private static final String ALARM = "Alarm in the hallway";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHub hub;
    private TextToSpeech engine;

    @Before
    public void syncedWithTheHub() throws Exception {
        hub = LocalHub.startWith("Home");
        hub.logIn();
        // A since value is stored once the app has synced, so hub commands sent after this reach a
        // loaded app.
        idleUntil(() -> Settings.getInstance().getSince() != null);
        // the engine that SarahApplication started
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    @After
    public void close() {
        hub.close();
    }

    @Test
    public void securityAnnouncementIsSpokenInItsLanguageAndOnlyOnce() throws Exception {
        // The engine speaks only after init reports success, and the test calls the init listener
        // itself.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // The language is set before the message, so the message is spoken with the German locale.
        hub.command("service s1 security tts_language de");
        hub.command("service s1 security tts_message " + ALARM);
        idleUntil(() -> shadowOf(engine).getLastSpokenText() != null);
        assertEquals(ALARM, shadowOf(engine).getLastSpokenText());
        assertEquals(new Locale("de"), shadowOf(engine).getCurrentLanguage());

        // Once spoken, the stored status no longer holds the message.
        Utils.data().invalidate();
        assertNull(Utils.data().getService("security").getStatus().getTtsMessage());
        // a later update of something else must not repeat it
        List<Message> received = new CopyOnWriteArrayList<>();
        Sarah.SarahListener listener = received::add;
        Sarah.getInstance().addListener(listener);
        hub.command("service s1 weather location Elsewhere");
        // Waiting for any message to reach the listener shows that the weather update was handled
        // before the spoken count is checked.
        idleUntil(() -> !received.isEmpty()); // the app has handled the hub's push
        Sarah.getInstance().removeListener(listener);
        assertEquals(1, shadowOf(engine).getSpokenTextList().size());
    }

    @Test
    public void announcementIsShownWhenTheSpeechEngineFailed() throws Exception {
        // With a failed init, the announcement falls back to a toast and nothing is spoken.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.ERROR);

        hub.command("service s1 security tts_message " + ALARM);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ALARM, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(engine).getLastSpokenText());
    }
}
