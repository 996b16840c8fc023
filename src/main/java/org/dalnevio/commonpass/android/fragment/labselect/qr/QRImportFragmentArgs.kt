/*
 * Carries the single required policy JSON argument for QRImportFragment and converts it to and
 * from a Bundle under the key "policyJson".
 */
package org.dalnevio.commonpass.android.fragment.labselect.qr

import android.os.Bundle
import androidx.navigation.NavArgs

data class QRImportFragmentArgs(
  val policyJson: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("policyJson", this.policyJson)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): QRImportFragmentArgs {
      // Set before reading so the Bundle resolves classes with this class's loader.
      bundle.classLoader = QRImportFragmentArgs::class.java.classLoader
      // A missing key and a present-but-null value both throw IllegalArgumentException, so a built
      // instance always holds a non-null string.
      val __policyJson : String?
      if (bundle.containsKey("policyJson")) {
        __policyJson = bundle.getString("policyJson")
        if (__policyJson == null) {
          throw IllegalArgumentException("Argument \"policyJson\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"policyJson\" is missing and does not have an android:defaultValue")
      }
      return QRImportFragmentArgs(__policyJson)
    }
  }
}
