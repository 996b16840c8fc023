/*
 * Exposes the navigation graph's global actions under this fragment's directions name. Each
 * factory passes its arguments unchanged to NavGraphDirections and returns the resulting
 * NavDirections. The private constructor leaves the companion factories as the only way in.
 */
package org.dalnevio.commonpass.android.fragment

import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections

public class LabListFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
        NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    public fun actionGlobalOrganizationListFragment(passType: String? = null): NavDirections =
        NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    public fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String,
        passRequestJson: String?): NavDirections =
        NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson, passRequestJson)

    public fun actionGlobalCustomerSupportFragment(): NavDirections =
        NavGraphDirections.actionGlobalCustomerSupportFragment()
  }
}
