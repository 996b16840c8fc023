/*
 * Holds the data services screen's single required argument, requirementJson, and converts it to
 * and from a Bundle under that same key.
 */
package org.dalnevio.commonpass.android.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

data class DataServicesFragmentArgs(
  val requirementJson: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("requirementJson", this.requirementJson)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): DataServicesFragmentArgs {
      // Setting the class loader before reading lets the Bundle unparcel with this app's classes.
      bundle.classLoader = DataServicesFragmentArgs::class.java.classLoader
      val __requirementJson : String?
      if (bundle.containsKey("requirementJson")) {
        __requirementJson = bundle.getString("requirementJson")
        if (__requirementJson == null) {
          throw IllegalArgumentException("Argument \"requirementJson\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"requirementJson\" is missing and does not have an android:defaultValue")
      }
      return DataServicesFragmentArgs(__requirementJson)
    }
  }
}
