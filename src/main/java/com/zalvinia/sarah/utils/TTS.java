/*
 * Singleton that speaks text through the Android TextToSpeech engine. init must run first: it
 * stores the context and starts the engine, whose callback later sets the ready flag. speak either
 * speaks the text or, while the flag is false, shows it in a long toast instead.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;

/**
 * Text To Speech wrapper.
 */
public class TTS {

    private static final String TAG = "TTS";

    private static TTS tts = null;
    private TextToSpeech textToSpeech;
    private boolean ttsInitialized;
    private Context context;

    public static TTS getInstance() {
        if (tts == null) {
            tts = new TTS();
        }
        return tts;
    }

    public void init(Context context) {
        this.context = context;
        SarahLog.d(TAG, "TTS init");
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The engine sets this flag asynchronously, so speak calls made before this
                // callback, or after a failed start, take the toast branch.
                ttsInitialized = status == TextToSpeech.SUCCESS;
                SarahLog.d(TAG, "TTS initialized: " + ttsInitialized);
            }
        });
    }

    public void speak(String text, String languageCode) {
        if (ttsInitialized) {
            // A null language code leaves whatever language an earlier call set.
            if (languageCode != null) {
                textToSpeech.setLanguage(new Locale(languageCode));
            }
            SarahLog.d(TAG, "TTS speak: \"" + text + "\", language: " + languageCode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_FLUSH drops any speech still queued; from Lollipop on, the four-argument
                // overload takes an utterance id, here a random UUID.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString());
            } else {
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            // Fall back to showing the text when speech is not available
            SarahLog.d(TAG, "TTS toast: " + text);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }
}
