/*
 * Carries the optional pass-type string for the pass list screen to and from a navigation Bundle.
 * A null value is still written under its key, and a missing key reads back as null.
 */
package org.dalnevio.commonpass.android.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

public data class PassListFragmentArgs(
  public val passType: String? = null
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("passType", this.passType)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): PassListFragmentArgs {
      bundle.setClassLoader(PassListFragmentArgs::class.java.classLoader)
      val __passType : String?
      if (bundle.containsKey("passType")) {
        __passType = bundle.getString("passType")
      } else {
        __passType = null
      }
      return PassListFragmentArgs(__passType)
    }
  }
}
