// Stand-in for Google Play services instance ids (com.google.android.gms.iid.InstanceID): the
// library is not served by any registry this project uses, and push messaging is not rebuilt, so
// this plain replacement makes the token locally: a random id kept for the app's instance (in its
// preferences), the app's package, the sender and the scope. No push service knows the token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
  private final Context context;

  private InstanceID(Context context) {
    this.context = context;
  }

  public static InstanceID getInstance(Context context) {
    return new InstanceID(context);
  }

  /**
   * Never goes to the network in this stub, so it cannot fail for that reason, as the real call
   * can with an IOException.
   */
  public String getToken(String authorizedEntity, String scope) throws IOException {
    SharedPreferences preferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    String id = preferences.getString("id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString("id", id).commit();
    }
    return id + ":" + context.getPackageName() + "/" + authorizedEntity + "/" + scope;
  }
}
