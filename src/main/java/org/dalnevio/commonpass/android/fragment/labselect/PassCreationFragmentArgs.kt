/*
 * Holds the pass request JSON passed to the pass creation screen and moves it into and out of a
 * Bundle under the key "passRequestJson".
 */
package org.dalnevio.commonpass.android.fragment.labselect

import android.os.Bundle
import androidx.navigation.NavArgs

data class PassCreationFragmentArgs(
  val passRequestJson: String
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("passRequestJson", this.passRequestJson)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PassCreationFragmentArgs {
      // Sets the bundle's class loader to this class's loader before any value is read.
      bundle.classLoader = PassCreationFragmentArgs::class.java.classLoader
      // The argument is mandatory: fromBundle throws IllegalArgumentException if the key is
      // missing or maps to null.
      val __passRequestJson : String?
      if (bundle.containsKey("passRequestJson")) {
        __passRequestJson = bundle.getString("passRequestJson")
        if (__passRequestJson == null) {
          throw IllegalArgumentException("Argument \"passRequestJson\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"passRequestJson\" is missing and does not have an android:defaultValue")
      }
      return PassCreationFragmentArgs(__passRequestJson)
    }
  }
}
