/*
 * When Google Play services signals a token refresh, starts the registration service without a
 * Messenger extra, so its result is only logged; that service fetches the new token itself.
 */
package com.zalvinia.sarah;

import android.content.Intent;

import com.zalvinia.sarah.utils.SarahLog;
import com.google.android.gms.iid.InstanceIDListenerService;

public class SarahInstanceIDService extends InstanceIDListenerService {

    private static final String TAG = "SarahInstanceIDService";
    

    @Override
    public void onTokenRefresh() {
        SarahLog.i(TAG, "Refreshing GCM Registration Token");

        // Start IntentService to register this application with GCM.
        Intent intent = new Intent(this, NotificationHubRegistrationIntentService.class);
        startService(intent);

    }
}
