/*
 * Builds the navigation actions that leave the instructions screen: one local action to the QR
 * scan screen and four that forward to global actions in NavGraphDirections. The private
 * constructor and the private data class mean callers get a NavDirections only through the
 * companion functions.
 */
package org.dalnevio.commonpass.android.fragment.labselect.qr

import android.os.Bundle
import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections
import org.dalnevio.commonpass.android.R

class QRScanInstructionsFragmentDirections private constructor() {
  private data class ActionQRScanInstructionsFragmentToQRScanFragment(
    val policyJson: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_QRScanInstructionsFragment_to_QRScanFragment

    /**
     * Computed on each access, giving a fresh Bundle with policyJson under the same key that
     * QRScanInstructionsFragmentArgs reads.
     */
    override val arguments: Bundle
        get() {
            val result = Bundle()
            result.putString("policyJson", this.policyJson)
            return result
        }
  }

  companion object {
    public fun actionQRScanInstructionsFragmentToQRScanFragment(policyJson: String):
        NavDirections = ActionQRScanInstructionsFragmentToQRScanFragment(policyJson)

    /**
     * Omitting the argument passes reentry as false. Likewise, passType below defaults to null.
     */
    public inline fun actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
        NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    public inline fun actionGlobalOrganizationListFragment(passType: String? = null):
        NavDirections = NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    public inline fun actionGlobalEvidenceResultFragment(
      evidenceDetailsJson: String,
      passRequestJson: String?
    ): NavDirections = NavGraphDirections.actionGlobalEvidenceResultFragment(
        evidenceDetailsJson,
        passRequestJson)

    public inline fun actionGlobalCustomerSupportFragment(): NavDirections =
        NavGraphDirections.actionGlobalCustomerSupportFragment()
  }
}
