/*
 * Builds the navigation directions that start from the evidence details screen. The four global
 * actions pass straight through to NavGraphDirections with the same arguments. The move to pass
 * creation is built here as a private NavDirections that carries the pass request JSON in its
 * argument Bundle.
 */
package org.dalnevio.commonpass.android.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import org.dalnevio.commonpass.android.NavGraphDirections
import org.dalnevio.commonpass.android.R

/**
 * The private constructor leaves the companion's factory functions as the only way to get
 * directions.
 */
class EvidenceDetailsFragmentDirections private constructor() {
  private data class ActionEvidenceResultFragmentToPassCreationFragment(
    val passRequestJson: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_evidenceResultFragment_to_passCreationFragment

    /**
     * A new Bundle is built on every read, and the pass request JSON is stored under the key
     * "passRequestJson".
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("passRequestJson", this.passRequestJson)
        return result
      }
  }

  companion object {
    fun actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
        NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    fun actionGlobalOrganizationListFragment(passType: String? = null): NavDirections =
        NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String, passRequestJson: String?):
        NavDirections = NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson,
        passRequestJson)

    fun actionGlobalCustomerSupportFragment(): NavDirections =
        NavGraphDirections.actionGlobalCustomerSupportFragment()

    /**
     * The caller gets the value typed only as NavDirections, so the private class never leaks out
     * of this file.
     */
    fun actionEvidenceResultFragmentToPassCreationFragment(passRequestJson: String): NavDirections =
        ActionEvidenceResultFragmentToPassCreationFragment(passRequestJson)
  }
}
