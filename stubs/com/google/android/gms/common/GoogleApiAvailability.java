// Stand-in for Google Play services (com.google.android.gms.common.GoogleApiAvailability): the
// library is not served by any registry this project uses, and push messaging is not rebuilt, so
// this plain replacement answers that Play services are available; the app then registers for push
// (MainActivity.checkPlayServices) with the stand-in InstanceID and NotificationHub.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  private GoogleApiAvailability() {
  }

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }

  public boolean isUserResolvableError(int errorCode) {
    // Always false in this stub; the real method answers true for codes the user can fix, such as
    // Play services missing or out of date.
    return false;
  }

  /**
   * A plain dialog telling that push notifications are not available.
   */
  public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
    return new AlertDialog.Builder(activity)
        .setMessage("Push notifications are not available on this device (error " + errorCode + ").")
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
