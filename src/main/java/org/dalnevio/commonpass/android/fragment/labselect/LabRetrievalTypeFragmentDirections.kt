/*
 * Builds the NavDirections objects that a lab retrieval type screen uses to move to its next
 * screens. Each private data class pairs one action ID from R with the arguments that destination
 * needs. Each one rebuilds its Bundle under fixed string keys whenever arguments is read. The
 * outer class has a private constructor and the action classes are private, so the companion
 * functions are the only way to obtain these objects. The global actions simply forward to
 * NavGraphDirections. As data classes, two actions built with equal arguments compare equal.
 */
package org.dalnevio.commonpass.android.fragment.labselect

import android.os.Bundle
import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections
import org.dalnevio.commonpass.android.R

class LabRetrievalTypeFragmentDirections private constructor() {
    private data class ActionLabRetrievalTypeFragmentToQRScanInstructionsFragment(
        val policyJson: String
    ) : NavDirections {
        override val actionId: Int =
                R.id.action_labRetrievalTypeFragment_to_QRScanInstructionsFragment

        /**
         * This is a getter, not a stored value: each access builds a new Bundle, so a caller can
         * change one without affecting later navigations.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("policyJson", this.policyJson)
            return result
        }
    }

    private data class ActionLabRetrievalTypeFragmentToQRScanFragment(
        val policyJson: String
    ) : NavDirections {
        override val actionId: Int = R.id.action_labRetrievalTypeFragment_to_QRScanFragment

        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("policyJson", this.policyJson)
            return result
        }
    }

    private data class ActionLabRetrievalTypeFragmentToLabListFragment(
        val policyJson: String,
        val directLabListJson: String
    ) : NavDirections {
        override val actionId: Int = R.id.action_labRetrievalTypeFragment_to_labListFragment

        /**
         * This is the only local action with two arguments; both key strings must match the names
         * the lab list destination reads.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("policyJson", this.policyJson)
            result.putString("directLabListJson", this.directLabListJson)
            return result
        }
    }

    private data class ActionLabRetrievalTypeFragmentToQRImportFragment(
        val policyJson: String
    ) : NavDirections {
        override val actionId: Int = R.id.action_labRetrievalTypeFragment_to_QRImportFragment

        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("policyJson", this.policyJson)
            return result
        }
    }

    companion object {
        fun actionLabRetrievalTypeFragmentToQRScanInstructionsFragment(policyJson: String):
                NavDirections =
                ActionLabRetrievalTypeFragmentToQRScanInstructionsFragment(policyJson)

        fun actionLabRetrievalTypeFragmentToQRScanFragment(policyJson: String):
                NavDirections = ActionLabRetrievalTypeFragmentToQRScanFragment(policyJson)

        fun actionLabRetrievalTypeFragmentToLabListFragment(
            policyJson: String,
            directLabListJson: String
        ): NavDirections =
                ActionLabRetrievalTypeFragmentToLabListFragment(policyJson,
                        directLabListJson)

        fun actionLabRetrievalTypeFragmentToQRImportFragment(policyJson: String):
                NavDirections = ActionLabRetrievalTypeFragmentToQRImportFragment(policyJson)

        /**
         * The default of false lets callers navigate to code entry without naming the flag.
         */
        fun actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
                NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

        /**
         * passType may be left out; the default null is passed through unchanged.
         */
        fun actionGlobalOrganizationListFragment(passType: String? = null): NavDirections =
                NavGraphDirections.actionGlobalOrganizationListFragment(passType)

        /**
         * passRequestJson is nullable but has no default, so callers must supply it explicitly,
         * even when it is null.
         */
        fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String, passRequestJson: String?): NavDirections =
                NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson, passRequestJson)

        fun actionGlobalCustomerSupportFragment(): NavDirections =
                NavGraphDirections.actionGlobalCustomerSupportFragment()
    }
}
