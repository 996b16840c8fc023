/*
 * Holds the pass card screen's two navigation arguments and converts them to and from a Bundle.
 * toBundle writes selectedIndex as an int and passType as a Parcelable or a Serializable,
 * depending on which one PassType implements. fromBundle reads both back, defaults selectedIndex
 * to 0 and throws when passType is absent or null. Both sides must use the keys "selectedIndex"
 * and "passType".
 */
package org.dalnevio.commonpass.android.fragment.passcard

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import org.dalnevio.commonpass.models.PassType

data class PassCardFragmentArgs(
  val selectedIndex: Int = 0,
  val passType: PassType
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("selectedIndex", this.selectedIndex)
    // Parcelable is checked first. A Kotlin enum is Serializable through java.lang.Enum, so an
    // enum type takes the second branch.
    if (Parcelable::class.java.isAssignableFrom(PassType::class.java)) {
      result.putParcelable("passType", this.passType as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(PassType::class.java)) {
      result.putSerializable("passType", this.passType as Serializable)
    } else {
      throw UnsupportedOperationException(PassType::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PassCardFragmentArgs {
      // Uses this class's loader so PassType can be resolved while unparceling.
      bundle.classLoader = PassCardFragmentArgs::class.java.classLoader
      val __selectedIndex : Int
      // A missing key yields 0, the same as the constructor default.
      if (bundle.containsKey("selectedIndex")) {
        __selectedIndex = bundle.getInt("selectedIndex")
      } else {
        __selectedIndex = 0
      }
      val __passType : PassType?
      if (bundle.containsKey("passType")) {
        if (Parcelable::class.java.isAssignableFrom(PassType::class.java) ||
            Serializable::class.java.isAssignableFrom(PassType::class.java)) {
          // The cast is to a nullable type, so a stored null passes through here and fails the
          // check below.
          __passType = bundle.get("passType") as PassType?
        } else {
          throw UnsupportedOperationException(PassType::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__passType == null) {
          throw IllegalArgumentException("Argument \"passType\" is marked as non-null but was passed a null value.")
        }
      } else {
        // passType has no default, so a bundle without it cannot produce arguments.
        throw IllegalArgumentException("Required argument \"passType\" is missing and does not have an android:defaultValue")
      }
      return PassCardFragmentArgs(__selectedIndex, __passType)
    }
  }
}
