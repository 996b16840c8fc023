/*
 * Holds the one required qrPayload navigation argument and converts it to and from a Bundle under
 * the key "qrPayload". fromBundle sets the bundle's class loader first, then accepts the bundle
 * only if the key is present with a non-null string; a missing key or a null value throws
 * IllegalArgumentException.
 */
package org.dalnevio.commonpass.android.fragment.passcard

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class QrFullscreenFragmentArgs(
  val qrPayload: String
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("qrPayload", this.qrPayload)
    return result
  }

  companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): QrFullscreenFragmentArgs {
      bundle.setClassLoader(QrFullscreenFragmentArgs::class.java.classLoader)
      val __qrPayload : String?
      if (bundle.containsKey("qrPayload")) {
        __qrPayload = bundle.getString("qrPayload")
        if (__qrPayload == null) {
          throw IllegalArgumentException("Argument \"qrPayload\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"qrPayload\" is missing and does not have an android:defaultValue")
      }
      return QrFullscreenFragmentArgs(__qrPayload)
    }
  }
}
