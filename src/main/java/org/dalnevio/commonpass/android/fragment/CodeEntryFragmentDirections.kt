/*
 * Builds the navigation actions used from the code entry screen: one local action to onboarding
 * with no arguments, and global actions that pass their parameters and defaults straight to
 * NavGraphDirections. Callers hand the result to the nav controller, as CodeEntryFragment does
 * through navigateSafely.
 */
package org.dalnevio.commonpass.android.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections
import org.dalnevio.commonpass.android.R

/**
 * The private constructor leaves the companion functions as the only way to use this class.
 */
class CodeEntryFragmentDirections private constructor() {
    companion object {
        fun actionCodeEntryFragmentToOnboardingFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_codeEntryFragment_to_onboardingFragment)

        /**
         * Passing true makes the code entry screen show even when a code is already stored.
         */
        fun actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
            NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

        fun actionGlobalOrganizationListFragment(passType: String? = null): NavDirections =
            NavGraphDirections.actionGlobalOrganizationListFragment(passType)

        fun actionGlobalEvidenceResultFragment(
            evidenceDetailsJson: String,
            passRequestJson: String?
        ): NavDirections =
            NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson, passRequestJson)

        fun actionGlobalCustomerSupportFragment(): NavDirections =
            NavGraphDirections.actionGlobalCustomerSupportFragment()
    }
}
