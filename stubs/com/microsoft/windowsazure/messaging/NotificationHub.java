// Stand-in for the Azure Notification Hubs client (com.microsoft.windowsazure.messaging): the
// library is not served by any registry this project uses, and push messaging is not rebuilt, so
// this plain replacement never reaches a hub: register throws (the callers catch it and report a
// failed registration) and unregister has nothing to undo.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

public class NotificationHub {
  private final String hubName;

  public NotificationHub(String notificationHubPath, String connectionString, Context context) {
    this.hubName = notificationHubPath;
  }

  public Registration register(String pnsHandle, String... tags) throws Exception {
    throw new Exception("Notification hub " + hubName + " is not available: push notifications are not supported");
  }

  /**
   * Nothing was ever registered, so there is nothing to remove.
   */
  public void unregister() throws Exception {
  }
}
