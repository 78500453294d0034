// Stand-in for the Azure notifications handler library (com.microsoft.windowsazure.notifications):
// the library is not served by any registry this project uses, and push messaging is not rebuilt.
// The app's SarahNotificationHandler extends it; NotificationsBroadcastReceiver hands it the extras
// of each push broadcast it receives.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Has only onReceive, without the library's registration callbacks such as onRegistered.
 */
public class NotificationsHandler {

  /**
   * Called with the extras of a received push message.
   */
  public void onReceive(Context context, Bundle bundle) {
  }
}
