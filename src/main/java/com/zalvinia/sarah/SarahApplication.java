/*
 * Runs once per process before any activity. onCreate stores the application context in a static
 * field, then sets up logging into a logs folder under the app's files directory and initialises
 * the text-to-speech singleton. getAppContext returns null until onCreate has run.
 */
package com.zalvinia.sarah;

import android.app.Application;
import android.content.Context;

import com.zalvinia.sarah.utils.SarahFileLogger;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.TTS;

import java.io.File;

/**
 * The application: keeps the application context for code without one, and starts the file
 * logging (files/logs, listed by LogsFragment) and text to speech.
 */
public class SarahApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        SarahLog.init(new SarahFileLogger(new File(getFilesDir(), "logs")));
        TTS.getInstance().init(this);
    }
}
