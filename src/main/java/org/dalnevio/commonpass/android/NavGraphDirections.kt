/*
 * Builds NavDirections for the app's global navigation actions. Each companion factory wraps its
 * arguments in a private data class: actionId names the action, and the arguments getter packs the
 * values into a Bundle under fixed keys, which the destination reads by the same names. The
 * customer support action carries no arguments, so it uses ActionOnlyNavDirections.
 */
package org.dalnevio.commonpass.android

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The private constructor leaves the companion functions as the only way to get directions.
 */
class NavGraphDirections private constructor() {
    private data class ActionGlobalCodeEntryFragment(
        val reentry: Boolean = false
    ) : NavDirections {
        override val actionId: Int = R.id.action_global_codeEntryFragment

        override val arguments: Bundle
            get() {
                // A new Bundle is built on every read of arguments.
                val result = Bundle()
                result.putBoolean("reentry", this.reentry)
                return result
            }
    }

    private data class ActionGlobalOrganizationListFragment(
        val passType: String? = null
    ) : NavDirections {
        override val actionId: Int = R.id.action_global_organizationListFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                // A null passType is still written under its key. For example,
                // actionGlobalOrganizationListFragment() stores passType as null.
                result.putString("passType", this.passType)
                return result
            }
    }

    private data class ActionGlobalEvidenceResultFragment(
        val evidenceDetailsJson: String,
        val passRequestJson: String?
    ) : NavDirections {
        override val actionId: Int = R.id.action_global_evidenceResultFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("evidenceDetailsJson", this.evidenceDetailsJson)
                result.putString("passRequestJson", this.passRequestJson)
                return result
            }
    }

    companion object {
        fun actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
            ActionGlobalCodeEntryFragment(reentry)

        fun actionGlobalOrganizationListFragment(passType: String? = null): NavDirections =
            ActionGlobalOrganizationListFragment(passType)

        fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String,
                passRequestJson: String?): NavDirections =
            ActionGlobalEvidenceResultFragment(evidenceDetailsJson, passRequestJson)

        fun actionGlobalCustomerSupportFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_global_customerSupportFragment)
    }
}
