// Stand-in for Google Play services instance ids (com.google.android.gms.iid.InstanceID): the
// library is not served by any registry this project uses, and push messaging is not rebuilt, so
// this plain replacement never gets a token: getToken throws IOException, which the caller
// (NotificationHubRegistrationIntentService) catches and reports as a failed registration.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {
  private InstanceID() {
  }

  public static InstanceID getInstance(Context context) {
    return new InstanceID();
  }

  public String getToken(String authorizedEntity, String scope) throws IOException {
    throw new IOException("Google Play services are not available: no push token for scope " + scope);
  }
}
