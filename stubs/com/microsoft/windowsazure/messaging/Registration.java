// Stand-in for the Azure Notification Hubs client (com.microsoft.windowsazure.messaging): the
// library is not served by any registry this project uses, and push messaging is not rebuilt. This
// is the type of a hub registration, as the stand-in NotificationHub.register returns it.
package com.microsoft.windowsazure.messaging;

public abstract class Registration {
  /**
   * Only the id exists in this stub; the real Registration also reports details such as its tags
   * and push handle.
   */
  public abstract String getRegistrationId();
}
