/*
 * Builds the navigation directions that lead away from the welcome screen. A private data class
 * carries the reentry flag into a Bundle for the code-entry action, and onboarding uses an action
 * with no arguments. The global actions hand their arguments unchanged to NavGraphDirections.
 * Callers pass the returned NavDirections to a NavController, and the private constructor keeps
 * the holder itself from being created.
 */
package org.dalnevio.commonpass.android.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections
import org.dalnevio.commonpass.android.R

class WelcomeFragmentDirections private constructor() {
  /**
   * Pairs the code-entry action id with a single Boolean argument, which defaults to false when
   * the caller omits it.
   */
  private data class ActionWelcomeFragmentToCodeEntryFragment(
    val reentry: Boolean = false
  ) : NavDirections {
    override val actionId: Int = R.id.action_welcomeFragment_to_codeEntryFragment

    /**
     * The getter builds a new Bundle on every read, so editing one returned Bundle never changes
     * later reads or the stored reentry value.
     */
    override val arguments: Bundle get() = Bundle().apply {
      putBoolean("reentry", this@ActionWelcomeFragmentToCodeEntryFragment.reentry)
    }
  }

  companion object {
    public fun actionWelcomeFragmentToCodeEntryFragment(reentry: Boolean = false): NavDirections =
        ActionWelcomeFragmentToCodeEntryFragment(reentry)

    public fun actionWelcomeFragmentToOnboardingFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_welcomeFragment_to_onboardingFragment)

    /**
     * Same argument default as the local code-entry action, but the id comes from the graph-wide
     * NavGraphDirections.
     */
    public fun
        actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
        NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    public fun
        actionGlobalOrganizationListFragment(passType: String? = null): NavDirections =
        NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    public fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String,
        passRequestJson: String?): NavDirections =
        NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson, passRequestJson)

    public fun actionGlobalCustomerSupportFragment(): NavDirections =
        NavGraphDirections.actionGlobalCustomerSupportFragment()
  }
}
