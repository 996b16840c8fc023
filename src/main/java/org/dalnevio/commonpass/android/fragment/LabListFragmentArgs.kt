/*
 * Holds the two JSON string arguments of the lab list screen and moves them to and from a Bundle
 * under the keys "policyJson" and "directLabListJson". Both arguments are required and non-null.
 * fromBundle throws IllegalArgumentException when a key is missing or maps to null, and it checks
 * policyJson first.
 */
package org.dalnevio.commonpass.android.fragment

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class LabListFragmentArgs(
  val policyJson: String,
  val directLabListJson: String
) : NavArgs {
  /**
   * The keys written here must match the ones fromBundle reads, or a round trip would fail.
   */
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("policyJson", this.policyJson)
    result.putString("directLabListJson", this.directLabListJson)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LabListFragmentArgs {
      // Setting this class's loader lets parceled bundle contents be read back with the right
      // classes.
      bundle.setClassLoader(LabListFragmentArgs::class.java.getClassLoader())
      val __policyJson : String?
      if (bundle.containsKey("policyJson")) {
        __policyJson = bundle.getString("policyJson")
        // A key that is present but holds null is rejected just like a missing key, so a bundle
        // with policyJson set to null fails here before directLabListJson is ever read.
        if (__policyJson == null) {
          throw IllegalArgumentException("Argument \"policyJson\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"policyJson\" is missing and does not have an android:defaultValue")
      }
      val __directLabListJson : String?
      if (bundle.containsKey("directLabListJson")) {
        __directLabListJson = bundle.getString("directLabListJson")
        if (__directLabListJson == null) {
          throw IllegalArgumentException("Argument \"directLabListJson\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"directLabListJson\" is missing and does not have an android:defaultValue")
      }
      return LabListFragmentArgs(__policyJson, __directLabListJson)
    }
  }
}
