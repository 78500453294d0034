// Stand-in for the Azure notifications handler library (com.microsoft.windowsazure.notifications):
// the library is not served by any registry this project uses, and push messaging is not rebuilt,
// so this plain replacement registers nothing with a push service; it only remembers which handler
// NotificationsBroadcastReceiver gives received messages to.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationsManager {
  private static final String PREFERENCES = "notifications_handler";
  private static final String KEY_HANDLER = "handler_class";
  private static final String KEY_SENDER_ID = "sender_id";

  private NotificationsManager() {
  }

  /**
   * The sender id is stored but never read in this stub, whereas the library uses it to register
   * with Google Cloud Messaging.
   */
  public static void handleNotifications(Context context, String senderId, Class<? extends NotificationsHandler> handlerClass) {
    preferences(context).edit()
        .putString(KEY_SENDER_ID, senderId)
        .putString(KEY_HANDLER, handlerClass.getName())
        .apply();
  }

  /**
   * A new instance of the handler stored by handleNotifications, or null if there is none.
   */
  static NotificationsHandler createHandler(Context context) {
    String className = preferences(context).getString(KEY_HANDLER, null);
    if (className == null) {
      return null;
    }
    try {
      return (NotificationsHandler) Class.forName(className).newInstance();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static SharedPreferences preferences(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
