// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging): the
// library is not served by any registry this project uses, and push messaging is not rebuilt, so
// this plain replacement only holds the token scope name the app passes to InstanceID.getToken.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
  public static final String INSTANCE_ID_SCOPE = "GCM";

  private GoogleCloudMessaging() {
  }
}
