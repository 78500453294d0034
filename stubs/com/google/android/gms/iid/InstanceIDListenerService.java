// Stand-in for Google Play services (com.google.android.gms.iid.InstanceIDListenerService): the
// library is not served by any registry this project uses, and push messaging is not rebuilt, so
// this plain replacement is a Service that is never told of a token change (the stand-in
// InstanceID's token does not change); SarahInstanceIDService extends it and overrides onTokenRefresh.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

  /**
   * Called when the push token changed; never happens with this stand-in.
   */
  public void onTokenRefresh() {
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
