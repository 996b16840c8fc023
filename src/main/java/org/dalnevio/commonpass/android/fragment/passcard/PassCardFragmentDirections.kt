/*
 * Builds the NavDirections a caller hands to navigation when leaving the pass card screen. Two
 * private data classes each carry one string and pack it into a fresh Bundle under a fixed key,
 * paired with an action ID from R. Because the outer constructor is private, the companion's
 * factories are the only way to create them. The other four factories pass their arguments
 * unchanged to NavGraphDirections for global actions.
 */
package org.dalnevio.commonpass.android.fragment.passcard

import android.os.Bundle
import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections
import org.dalnevio.commonpass.android.R

class PassCardFragmentDirections private constructor() {
  private data class ActionPassCardFragmentToQrCodeFragment(
    val qrPayload: String
  ) : NavDirections {
    /**
     * Action ID from the navigation graph; the target screen is looked up from this ID.
     */
    override val actionId: Int = R.id.action_passCardFragment_to_qrCodeFragment

    override val arguments: Bundle
  get() {
        val result = Bundle()
        // QrFullscreenFragmentArgs.fromBundle reads this same key and throws if it is absent or
        // null.
        result.putString("qrPayload", this.qrPayload)
        return result
      }
  }

  private data class ActionPassCardFragmentToDataServicesFragment(
    val requirementJson: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_passCardFragment_to_dataServicesFragment

    override val arguments: Bundle
  get() {
        val result = Bundle()
        result.putString("requirementJson", this.requirementJson)
        return result
      }
  }

  companion object {
    public fun actionPassCardFragmentToQrCodeFragment(qrPayload: String): NavDirections =
        ActionPassCardFragmentToQrCodeFragment(qrPayload)

    public fun actionPassCardFragmentToDataServicesFragment(requirementJson: String): NavDirections
        = ActionPassCardFragmentToDataServicesFragment(requirementJson)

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
