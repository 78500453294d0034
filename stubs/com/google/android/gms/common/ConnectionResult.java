// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the library
// is not served by any registry this project uses, and push messaging is not rebuilt, so this
// plain replacement only carries the result codes its stand-in GoogleApiAvailability answers with.
package com.google.android.gms.common;

public class ConnectionResult {
  public static final int SUCCESS = 0;
  /** Play services are not on this device: the answer of the stand-in GoogleApiAvailability. */
  public static final int SERVICE_MISSING = 1;

  private ConnectionResult() {
  }
}
