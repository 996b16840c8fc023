// Stands in for SafetyNet (play-services-safetynet), a device service that a JVM under
// Robolectric does not have: gives the local SafetyNetClient.
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
  private SafetyNet() {}

  public static SafetyNetClient getClient(Context context) {
    return new SafetyNetClient(context);
  }
}
