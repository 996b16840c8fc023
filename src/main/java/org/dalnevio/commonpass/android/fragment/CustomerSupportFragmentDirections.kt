/*
 * Exposes the app-wide navigation actions from the customer support screen. Each function passes
 * its arguments unchanged to the matching NavGraphDirections call and returns the NavDirections it
 * builds.
 */
package org.dalnevio.commonpass.android.fragment

import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections

public class CustomerSupportFragmentDirections private constructor() {
  public companion object {
    /**
     * Called with no argument, reentry is false.
     */
    public fun actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
        NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    /**
     * Called with no argument, passType is null.
     */
    public fun actionGlobalOrganizationListFragment(passType: String? = null): NavDirections =
        NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    public fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String,
        passRequestJson: String?): NavDirections =
        NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson,
            passRequestJson)

    public fun actionGlobalCustomerSupportFragment(): NavDirections =
        NavGraphDirections.actionGlobalCustomerSupportFragment()
  }
}
