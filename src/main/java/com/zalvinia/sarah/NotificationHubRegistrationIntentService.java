/*
 * Fetches a GCM token for this app instance, registers it with the notification hub under tags
 * built from stored settings, and reports the outcome to an optional Messenger passed in the
 * intent. The work runs on IntentService's worker thread, so the blocking token and hub calls stay
 * off the main thread. The stored hub registration ID gates registration: once it is non-empty,
 * later runs still fetch a token but only log and report success. Any exception becomes
 * MSG_REGISTRATION_ERROR carrying the exception under EXCEPTION_KEY.
 */
package com.zalvinia.sarah;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings.Secure;

import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Settings;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;

public class NotificationHubRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Extra and data keys that callers use to pass a Messenger in and read a failure back out.
     */
    public static final String MESSENGER_KEY = "messenger";
    public static final String EXCEPTION_KEY = "exception";
    public static final int MSG_REGISTRATION_SUCCESS = 200;
    public static final int MSG_REGISTRATION_ERROR = 500;

    public NotificationHubRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // getToken blocks on the network; any failure here skips straight to the catch block
            // and the error reply.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(NotificationSettings.SenderId,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);

            SarahLog.i(TAG, "Got GCM Registration Token: " + token);

            //Get NotificationHubId from Settings
            String regid = Settings.getInstance().getNotificationHubId();

            // An empty stored ID means no registration has succeeded yet; a null ID would throw
            // here and be reported as an error.
            if (regid.equals("")) {
                NotificationHub hub = new NotificationHub(NotificationSettings.HubName,
                        NotificationSettings.HubListenConnectionString, this);

                String sarahId = Settings.getInstance().getSarahId();
                String username = Settings.getInstance().getClientId();
                String clientId = Sarah.getInstance().getClientId();
                String deviceid = Secure.getString(SarahApplication.getAppContext().getContentResolver(), Secure.ANDROID_ID);

                // Builds one comma-separated tag string, e.g. IDs A, B, C and user D give
                // "sarahid_A,clientid_B,deviceid_C,username_D". The username tag comes from
                // Settings.getClientId while the clientid tag comes from Sarah.
                String tags = "sarahid_" + sarahId + ","
                        + "clientid_" + clientId + ","
                        + "deviceid_" + deviceid + ","
                        + "username_" + username;

                SarahLog.i(TAG,"Registration tags: " + tags);

                //Register with Tags
                Registration hubRegistration = hub.register(token, tags);
                regid = hubRegistration.getRegistrationId();

                //Store RegistrationId and GCM Token
                Settings.getInstance().setGCMToken(token);
                Settings.getInstance().setNotificationHubId(regid);

                SarahLog.i(TAG,"Registered Successfully - RegId: " + regid);

            } else {
                SarahLog.i(TAG,"Previously Registered Successfully - RegId: " + regid);
            }

            // The Messenger is optional; when it is absent, the result is only logged.
            Messenger messenger = intent.getParcelableExtra(MESSENGER_KEY);
            if (messenger != null) {
                messenger.send(Message.obtain(null, MSG_REGISTRATION_SUCCESS));
            }

        } catch (Exception e) {
            SarahLog.e(TAG, "Failed to complete token refresh", e);

            Messenger messenger = intent.getParcelableExtra(MESSENGER_KEY);
            if (messenger != null) {
                Message msg = Message.obtain(null, MSG_REGISTRATION_ERROR);
                Bundle extras = new Bundle();
                // The exception crosses to the receiver through a Bundle, so it must be
                // Serializable, which every Throwable is.
                extras.putSerializable(EXCEPTION_KEY, e);
                msg.setData(extras);
                try {
                    messenger.send(msg);
                } catch (RemoteException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }
}
