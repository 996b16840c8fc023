// Stands in for GoogleApiAvailability (play-services-base), a device service: the served one
// asks the Play Services app, which a JVM under Robolectric does not have. Reports Play
// Services as present and recent enough. ConnectionResult comes from the served basement.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
    return ConnectionResult.SUCCESS;
  }
}
