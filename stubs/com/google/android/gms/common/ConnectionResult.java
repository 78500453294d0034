// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the library
// is not served by any registry this project uses, and push messaging is not rebuilt, so this
// plain replacement only carries the result code its stand-in GoogleApiAvailability answers with.
package com.google.android.gms.common;

public class ConnectionResult {
  public static final int SUCCESS = 0;

  /**
   * This stub cannot be instantiated, while the real ConnectionResult has public constructors that
   * take a status code.
   */
  private ConnectionResult() {
  }
}
