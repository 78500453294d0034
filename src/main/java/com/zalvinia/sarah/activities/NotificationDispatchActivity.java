/*
 * Receives a notification intent, locks the orientation, logs its extras and, if a
 * notification_dao extra is present, parses it from JSON and hands it to the login screen when
 * Database.needsLogin says so, else to the main screen.
 */
package com.zalvinia.sarah.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalvinia.sarah.SarahNotificationHandler;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;

/**
 * Opens the login or the main screen for a notification passed in the intent.
 */
public class NotificationDispatchActivity extends AppCompatActivity {
    private static final String TAG = "NotificationDispatch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks to whichever orientation UI.isPortrait reports for the current state.
        if (UI.isPortrait(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                SarahLog.d(TAG, "key: " + key + "   value: " + extras.get(key));
            }
        }
        if (intent != null && intent.hasExtra("notification_dao")) {
            SarahNotificationHandler.NotificationDAO dao = SarahNotificationHandler.NotificationDAO.fromJson(intent.getStringExtra("notification_dao"));
            if (Database.needsLogin()) {
                LoginActivity.startInForcedSwitchSarahModeWithNotification(this, dao);
            } else {
                MainActivity.setLocaleAndStartMainActivity(this, dao, false);
            }
            // Finishing right after starting the target keeps this activity out of the back stack.
            finish();
        }
    }
}
