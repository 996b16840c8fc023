/*
 * Holds navigation actions available from QRImportFragment; the private constructor stops it being
 * created, and each factory simply delegates to the matching global action in NavGraphDirections.
 */
package org.dalnevio.commonpass.android.fragment.labselect.qr

import org.dalnevio.commonpass.android.NavGraphDirections

class QRImportFragmentDirections private constructor() {
  companion object {
    /**
     * With the defaults, this action passes reentry as false and passType as null.
     */
    fun actionGlobalCodeEntryFragment(reentry: Boolean = false) =
        NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    fun actionGlobalOrganizationListFragment(passType: String? = null) =
        NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    /**
     * passRequestJson may be null, as navigateToEvidenceResult can pass it through unchanged.
     */
    fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String, passRequestJson: String?) =
        NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson, passRequestJson)

    fun actionGlobalCustomerSupportFragment() =
        NavGraphDirections.actionGlobalCustomerSupportFragment()
  }
}
