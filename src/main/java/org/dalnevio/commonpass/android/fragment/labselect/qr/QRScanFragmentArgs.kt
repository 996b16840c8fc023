/*
 * Carries the policy JSON navigation argument, writing it to and reading it from a Bundle under
 * the key "policyJson". fromBundle accepts only a present, non-null string; a missing key or a
 * null value throws IllegalArgumentException.
 */
package org.dalnevio.commonpass.android.fragment.labselect.qr

import android.os.Bundle
import androidx.navigation.NavArgs

data class QRScanFragmentArgs(
    val policyJson: String
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("policyJson", this.policyJson)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): QRScanFragmentArgs {
            // The class loader is set before any value is read from the bundle.
            bundle.setClassLoader(QRScanFragmentArgs::class.java.classLoader)
            val __policyJson : String?
            if (bundle.containsKey("policyJson")) {
                __policyJson = bundle.getString("policyJson")
                if (__policyJson == null) {
                    throw IllegalArgumentException("Argument \"policyJson\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"policyJson\" is missing and does not have an android:defaultValue")
            }
            return QRScanFragmentArgs(__policyJson)
        }
    }
}
