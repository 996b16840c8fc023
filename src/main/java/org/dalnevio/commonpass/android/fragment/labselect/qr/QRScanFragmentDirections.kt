/*
 * Exposes the app-wide navigation actions to this fragment; the private constructor leaves the
 * companion functions as the only entry point. Each function forwards its arguments to the
 * matching NavGraphDirections action and returns that NavDirections unchanged.
 */
package org.dalnevio.commonpass.android.fragment.labselect.qr

import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections

class QRScanFragmentDirections private constructor() {
  companion object {
    /**
     * reentry defaults to false when omitted.
     */
    fun actionGlobalCodeEntryFragment(
      reentry: Boolean = false
    ): NavDirections = NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    /**
     * passType may be null and defaults to null.
     */
    fun actionGlobalOrganizationListFragment(
      passType: String? = null
    ): NavDirections = NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    /**
     * passRequestJson may be null; evidenceDetailsJson is required.
     */
    fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String, passRequestJson: String?):
        NavDirections = NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson,
        passRequestJson)

    fun actionGlobalCustomerSupportFragment(): NavDirections =
        NavGraphDirections.actionGlobalCustomerSupportFragment()
  }
}
