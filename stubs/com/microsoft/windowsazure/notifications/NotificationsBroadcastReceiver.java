// Stand-in for the Azure notifications handler library (com.microsoft.windowsazure.notifications):
// the library is not served by any registry this project uses, and push messaging is not rebuilt.
// The manifest names this receiver for push broadcasts; it gives each one's extras to the handler
// set with NotificationsManager.handleNotifications. No push service sends one here.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
    NotificationsHandler handler = NotificationsManager.createHandler(context);
    Bundle extras = intent.getExtras();
    if (handler != null && extras != null) {
      handler.onReceive(context, extras);
    }
  }
}
