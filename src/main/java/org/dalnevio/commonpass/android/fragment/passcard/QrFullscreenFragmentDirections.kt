/*
 * Lists the global navigation actions open from the full-screen QR screen, with none of its own.
 * Each factory passes its arguments, including the defaults of false for reentry and null for
 * passType, to NavGraphDirections. The private constructor leaves the companion as the only entry
 * point.
 */
package org.dalnevio.commonpass.android.fragment.passcard

import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections

class QrFullscreenFragmentDirections private constructor() {
  companion object {
    public fun actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
        NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    public fun actionGlobalOrganizationListFragment(passType: String? = null): NavDirections =
        NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    public fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String, passRequestJson:
        String?): NavDirections = NavGraphDirections.actionGlobalEvidenceResultFragment(
        evidenceDetailsJson, passRequestJson)

    public fun actionGlobalCustomerSupportFragment(): NavDirections =
        NavGraphDirections.actionGlobalCustomerSupportFragment()
  }
}
