// Stands in for androidx.security.crypto's MasterKey (security-crypto): the served one needs the
// device keystore ("AndroidKeyStore"), which a JVM under Robolectric does not have. Plain
// stand-in: names the key scheme and holds no key.
package androidx.security.crypto;

import android.content.Context;

public final class MasterKey {
  public enum KeyScheme { AES256_GCM }

  private MasterKey() {}

  public static final class Builder {
    public Builder(Context context) {}

    public Builder setKeyScheme(KeyScheme keyScheme) {
      return this;
    }

    public MasterKey build() {
      return new MasterKey();
    }
  }
}
