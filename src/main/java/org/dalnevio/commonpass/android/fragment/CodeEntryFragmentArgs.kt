/*
 * Carries the single reentry flag between navigation destinations: toBundle writes it under the
 * key "reentry" and fromBundle reads it back.
 */
package org.dalnevio.commonpass.android.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

data class CodeEntryFragmentArgs(
    val reentry: Boolean = false
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("reentry", this.reentry)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CodeEntryFragmentArgs {
            bundle.classLoader = CodeEntryFragmentArgs::class.java.classLoader
            val __reentry : Boolean
            // A missing key yields false, which matches the constructor default.
            if (bundle.containsKey("reentry")) {
                __reentry = bundle.getBoolean("reentry")
            } else {
                __reentry = false
            }
            return CodeEntryFragmentArgs(__reentry)
        }
    }
}
