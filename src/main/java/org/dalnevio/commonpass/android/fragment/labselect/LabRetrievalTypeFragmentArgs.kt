/*
 * Carries the three arguments that a lab retrieval type screen needs, and converts them to and
 * from an Android Bundle. toBundle writes each value under a fixed string key, and fromBundle
 * reads the same keys back. fromBundle rejects a bundle that lacks any key or holds null for it,
 * so the key strings in both methods must stay identical. The retrieval type is stored as
 * Parcelable or Serializable, depending on which interface its class implements, checked at
 * runtime.
 */
package org.dalnevio.commonpass.android.fragment.labselect

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import org.dalnevio.commonpass.LabRetrievalType

data class LabRetrievalTypeFragmentArgs(
    val policyJson: String,
    val labRetrievalType: LabRetrievalType,
    val directLabListJson: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("policyJson", this.policyJson)
        // Parcelable is tried first, so if LabRetrievalType implements both interfaces it is
        // stored as Parcelable; fromBundle reads it back with a plain get, which accepts either
        // form.
        if (Parcelable::class.java.isAssignableFrom(LabRetrievalType::class.java)) {
            result.putParcelable("labRetrievalType", this.labRetrievalType as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(LabRetrievalType::class.java)) {
            result.putSerializable("labRetrievalType", this.labRetrievalType as Serializable)
        } else {
            // The test is on the class, not the instance, so if LabRetrievalType implements
            // neither interface this throws for every value.
            throw UnsupportedOperationException(LabRetrievalType::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("directLabListJson", this.directLabListJson)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LabRetrievalTypeFragmentArgs {
            // Set before any read so that Parcelable values are unpacked with this app's class
            // loader.
            bundle.classLoader = LabRetrievalTypeFragmentArgs::class.java.classLoader
            val __policyJson : String?
            if (bundle.containsKey("policyJson")) {
                __policyJson = bundle.getString("policyJson")
                // containsKey alone is not enough: a key that is present but maps to null is
                // rejected too.
                if (__policyJson == null) {
                    throw IllegalArgumentException("Argument \"policyJson\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"policyJson\" is missing and does not have an android:defaultValue")
            }
            val __labRetrievalType : LabRetrievalType?
            if (bundle.containsKey("labRetrievalType")) {
                if (Parcelable::class.java.isAssignableFrom(LabRetrievalType::class.java) ||
                        Serializable::class.java.isAssignableFrom(LabRetrievalType::class.java)) {
                    // Casting to the nullable type lets a null entry reach the explicit null check
                    // below, where it gets a clear message.
                    __labRetrievalType = bundle.get("labRetrievalType") as LabRetrievalType?
                } else {
                    throw UnsupportedOperationException(LabRetrievalType::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__labRetrievalType == null) {
                    throw IllegalArgumentException("Argument \"labRetrievalType\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"labRetrievalType\" is missing and does not have an android:defaultValue")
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
            // Reached only when all three keys were present and non-null.
            return LabRetrievalTypeFragmentArgs(__policyJson, __labRetrievalType, __directLabListJson)
        }
    }
}
