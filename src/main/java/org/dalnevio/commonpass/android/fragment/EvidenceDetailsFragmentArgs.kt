/*
 * Carries the fragment's two string arguments and converts them to and from a Bundle under fixed
 * keys. toBundle writes both keys even when passRequestJson is null. fromBundle requires both keys
 * to be present. A null value is rejected only for evidenceDetailsJson, and failures throw
 * IllegalArgumentException.
 */
package org.dalnevio.commonpass.android.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

data class EvidenceDetailsFragmentArgs(
    val evidenceDetailsJson: String,
    val passRequestJson: String?
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("evidenceDetailsJson", this.evidenceDetailsJson)
        result.putString("passRequestJson", this.passRequestJson)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): EvidenceDetailsFragmentArgs {
            // The class loader is set before any value is read from the bundle.
            bundle.classLoader = EvidenceDetailsFragmentArgs::class.java.classLoader
            val __evidenceDetailsJson : String?
            if (bundle.containsKey("evidenceDetailsJson")) {
                __evidenceDetailsJson = bundle.getString("evidenceDetailsJson")
                if (__evidenceDetailsJson == null) {
                    throw IllegalArgumentException("Argument \"evidenceDetailsJson\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"evidenceDetailsJson\" is missing and does not have an android:defaultValue")
            }
            val __passRequestJson : String?
            if (bundle.containsKey("passRequestJson")) {
                // A stored null is accepted here, but the key itself must exist, as the else
                // branch shows.
                __passRequestJson = bundle.getString("passRequestJson")
            } else {
                throw IllegalArgumentException("Required argument \"passRequestJson\" is missing and does not have an android:defaultValue")
            }
            return EvidenceDetailsFragmentArgs(__evidenceDetailsJson, __passRequestJson)
        }
    }
}
