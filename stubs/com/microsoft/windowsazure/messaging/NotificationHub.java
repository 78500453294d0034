// Stand-in for the Azure Notification Hubs client (com.microsoft.windowsazure.messaging): the
// library is not served by any registry this project uses, and push messaging is not rebuilt, so
// this plain replacement reaches no hub: register answers with a registration id derived from the
// hub name, the token and the tags (the same ones give the same id), and keeps nothing, so
// unregister has nothing to undo.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class NotificationHub {
  private final String hubName;

  public NotificationHub(String notificationHubPath, String connectionString, Context context) {
    // The connection string and context are ignored here; the real client needs the connection
    // string to reach the hub.
    this.hubName = notificationHubPath;
  }

  public Registration register(String pnsHandle, String... tags) throws Exception {
    final String id = UUID.nameUUIDFromBytes((hubName + "|" + pnsHandle + "|" + String.join(",", tags))
        .getBytes(StandardCharsets.UTF_8)).toString();
    return new Registration() {
      @Override public String getRegistrationId() {
        return id;
      }
    };
  }

  /**
   * The stand-in keeps no registration, so there is nothing to remove.
   */
  public void unregister() throws Exception {
  }
}
