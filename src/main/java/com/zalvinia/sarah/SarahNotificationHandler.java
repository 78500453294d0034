/*
 * Turns incoming hub push bundles into a NotificationDAO, then either opens the dispatch activity
 * at once when the main activity is in the foreground or posts a system notification whose tap
 * opens it. The DAO reaches the dispatch activity as JSON in the NOTIFICATION_DAO_KEY extra and is
 * rebuilt with fromJson. Each new push replaces earlier ones, since all this app's notifications
 * are cancelled first and a fixed ID is reused.
 */
package com.zalvinia.sarah;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.activities.NotificationDispatchActivity;
import com.google.gson.Gson;
import com.microsoft.windowsazure.notifications.NotificationsHandler;

public class SarahNotificationHandler extends NotificationsHandler {
    public static final int NOTIFICATION_ID = 1;
    public static final String NOTIFICATION_DAO_KEY = "notification_dao";
    private static final String CHANNEL_ID = "sarah_push";
    
    @Override
    public void onReceive(Context context, Bundle bundle) {
        // Bundle.getString returns null for a missing key, so any of these fields may be null.
        String nhMessage = bundle.getString("message");

        final NotificationDAO nd = new NotificationDAO(context, bundle.getString("type"),
                nhMessage, bundle.getString("title"),
                bundle.getString("service"),
                bundle.getString("device"),
                bundle.getString("area"),
                bundle.getString("clientid"));

        sendNotification(context, nd);
    }

    public static void sendNotification(Context ctx, NotificationDAO nd) {
        NotificationManager notificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, in both the foreground and background
        // paths.
        notificationManager.cancelAll();

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(ctx, NotificationDispatchActivity.class);
        intent.putExtra(NOTIFICATION_DAO_KEY, nd.toJson());
        // In the foreground path no notification is shown; NEW_TASK is needed because ctx may be a
        // non-activity context such as a receiver.
        if (MainActivity.isInForeground) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } else {
            // The request code is the current milliseconds mod 100000000, e.g. 1700000123456 gives
            // 123456, which fits an int and changes between calls, so an older PendingIntent with
            // stale extras is not matched and reused. FLAG_IMMUTABLE is only passed on API 23 and
            // up.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, (int) (System.currentTimeMillis() % 100000000L), intent,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Android 8+ shows a notification only on a channel the app has created.
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating a channel with an existing ID does not fail, so calling this on every
                // push is harmless.
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        ctx.getString(R.string.MENU_CELL_PUSH), NotificationManager.IMPORTANCE_DEFAULT));
            }

            // BigTextStyle shows the full message when expanded, setContentText gives the
            // collapsed line, and auto-cancel removes the notification once tapped.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(com.zalvinia.sarah.R.mipmap.ic_launcher)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(nd.message))
                    .setContentTitle(nd.title)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                   .setContentText(nd.message);

            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Plain data carrier with public fields so Gson can serialize it; the Context is only used in
     * the constructor and not stored. fromJson skips the constructor, so restored fields come only
     * from the JSON.
     */
    public static class NotificationDAO{
        /**
         * Severity levels, from 0 for the most severe to 4 for informational.
         */
        public static final int EMERGENCY = 0;
        public static final int FATAL = 1;
        public static final int ERROR = 2;
        public static final int WARN = 3;
        public static final int INFO = 4;

        public String title;
        public String message;
        public int type = INFO;
        public String serviceId;
        public String deviceId;
        public String areaId;
        public String clientId;

        public NotificationDAO(Context c, String type, String message, String title, String serviceId, String deviceId, String areaId, String clientId){
            // A null or non-numeric type keeps the INFO default; "2", for example, becomes ERROR.
            try{this.type = Integer.parseInt(type);}catch (NumberFormatException ignored) {}

            this.message = message;

            // A default title is chosen only when none was sent; WARN shares the error title, and
            // unknown numbers such as 7 fall to the info title through default.
            if(title == null){
                switch (this.type){
                    case INFO:
                    default:
                        title = c.getString(R.string.INFO_PUSH_TITLE);
                        break;
                    case WARN:
                    case ERROR:
                        title = c.getString(R.string.ERROR_PUSH_TITLE);
                        break;
                    case FATAL:
                    case EMERGENCY:
                        title = c.getString(R.string.FATAL_PUSH_TITLE);
                        break;
                }
            }

            this.title = title;
            this.serviceId = serviceId;
            this.deviceId = deviceId;
            this.areaId = areaId;
            this.clientId = clientId;
        }

        public String toJson(){
            return new Gson().toJson(this);
        }

        public static NotificationDAO fromJson(String str){
            return new Gson().fromJson(str, NotificationDAO.class);
        }
    }
}
