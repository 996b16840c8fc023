/*
 * Builds the navigation actions that leave the pass list. Two actions are specific to this screen
 * and carry their own arguments, and the graph's global actions are forwarded to
 * NavGraphDirections. Callers see only NavDirections from the companion factories. Because the
 * action classes are private data classes, two actions with equal arguments compare equal.
 */
package org.dalnevio.commonpass.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import org.dalnevio.commonpass.android.NavGraphDirections
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.models.PassType

public class PassListFragmentDirections private constructor() {
  private data class ActionOrganizationListFragmentToPassCardFragment(
    public val selectedIndex: Int = 0,
    public val passType: PassType
  ) : NavDirections {
    public override val actionId: Int =
        R.id.action_organizationListFragment_to_passCardFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    public override val arguments: Bundle get() {
      val result = Bundle()
      result.putInt("selectedIndex", this.selectedIndex)
      if (Parcelable::class.java.isAssignableFrom(PassType::class.java)) {
        result.putParcelable("passType", this.passType as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(PassType::class.java)) {
        result.putSerializable("passType", this.passType as Serializable)
      } else {
        throw UnsupportedOperationException(PassType::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  private data class ActionOrganizationListFragmentToDataServicesFragment(
    public val requirementJson: String
  ) : NavDirections {
    public override val actionId: Int =
        R.id.action_organizationListFragment_to_dataServicesFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    public override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("requirementJson", this.requirementJson)
      return result
    }
  }

  public companion object {
    /**
     * selectedIndex is a position within the chosen type's section, not within the whole list,
     * matching how PassListFragment computes it.
     */
    public fun actionOrganizationListFragmentToPassCardFragment(selectedIndex: Int = 0,
        passType: PassType): NavDirections = ActionOrganizationListFragmentToPassCardFragment(selectedIndex, passType)

    public fun actionOrganizationListFragmentToDataServicesFragment(requirementJson: String):
        NavDirections = ActionOrganizationListFragmentToDataServicesFragment(requirementJson)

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
