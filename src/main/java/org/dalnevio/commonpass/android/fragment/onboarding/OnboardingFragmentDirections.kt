/*
 * Builds NavDirections objects for the navigation actions that start from the onboarding screen.
 * The single local action puts its optional passType into a new Bundle each time arguments is
 * read. The global actions delegate to NavGraphDirections with the same parameters. The private
 * constructor leaves the companion functions as the only entry points.
 */
package org.dalnevio.commonpass.android.fragment.onboarding

import android.os.Bundle
import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections
import org.dalnevio.commonpass.android.R

class OnboardingFragmentDirections private constructor() {
  private data class ActionOnboardingFragmentToOrganizationListFragment(
    val passType: String? = null,
  ) : NavDirections {
    override val actionId: Int = R.id.action_onboardingFragment_to_organizationListFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // A null passType is still stored, so the key is present with a null value.
        result.putString("passType", this.passType)
        return result
      }
  }

  companion object {
    public fun actionOnboardingFragmentToOrganizationListFragment(passType: String? = null):
        NavDirections =
        ActionOnboardingFragmentToOrganizationListFragment(passType)

    public fun actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
        NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    public fun actionGlobalOrganizationListFragment(passType: String? = null): NavDirections =
        NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    public fun actionGlobalEvidenceResultFragment(
      evidenceDetailsJson: String,
      passRequestJson: String?,
    ): NavDirections = NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson,
        passRequestJson)

    public fun actionGlobalCustomerSupportFragment(): NavDirections =
        NavGraphDirections.actionGlobalCustomerSupportFragment()
  }
}
