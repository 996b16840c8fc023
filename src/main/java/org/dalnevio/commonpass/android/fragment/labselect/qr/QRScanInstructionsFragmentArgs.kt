/*
 * Carries the single policyJson argument for the instructions screen, converting it to and from a
 * Bundle under the key "policyJson".
 */
package org.dalnevio.commonpass.android.fragment.labselect.qr

import android.os.Bundle
import androidx.navigation.NavArgs

data class QRScanInstructionsFragmentArgs(
    val policyJson: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("policyJson", this.policyJson)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): QRScanInstructionsFragmentArgs {
            // Sets the class loader so the bundle reads its values with this app's classes.
            bundle.classLoader = QRScanInstructionsFragmentArgs::class.java.classLoader
            val __policyJson : String?
            if (bundle.containsKey("policyJson")) {
                __policyJson = bundle.getString("policyJson")
                if (__policyJson == null) {
                    throw IllegalArgumentException("Argument \"policyJson\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"policyJson\" is missing and does not have an android:defaultValue")
            }
            return QRScanInstructionsFragmentArgs(__policyJson)
        }
    }
}
