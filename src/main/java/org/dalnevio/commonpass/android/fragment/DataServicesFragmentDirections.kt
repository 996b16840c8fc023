/*
 * Builds the navigation actions that leave the data services screen. Two private data classes hold
 * the arguments for the two local actions and pack them into a fresh Bundle each time `arguments`
 * is read. The companion factories return them typed only as NavDirections, and they pass the
 * global actions straight through to NavGraphDirections. The Bundle keys must match the argument
 * names that the destination screens read back.
 */
package org.dalnevio.commonpass.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import org.dalnevio.commonpass.LabRetrievalType
import org.dalnevio.commonpass.android.NavGraphDirections
import org.dalnevio.commonpass.android.R

class DataServicesFragmentDirections private constructor() {
  private data class ActionDataServicesFragmentToLabRetrievalTypeFragment(
    val policyJson: String,
    val labRetrievalType: LabRetrievalType,
    val directLabListJson: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_dataServicesFragment_to_labRetrievalTypeFragment
    override val arguments: Bundle
      /**
       * Silences the warning on the casts below, which only run after the runtime type check has
       * allowed them.
       */
      @Suppress("CAST_NEVER_SUCCEEDS")
      get() {
        val result = Bundle()
        result.putString("policyJson", this.policyJson)
        // Parcelable is checked first, so a type that implements both interfaces is stored as
        // Parcelable. An enum, which Java makes Serializable, takes the second branch. Any other
        // type throws every time `arguments` is read.
        if (Parcelable::class.java.isAssignableFrom(LabRetrievalType::class.java)) {
          result.putParcelable("labRetrievalType", this.labRetrievalType as Parcelable)
        } else if(Serializable::class.java.isAssignableFrom(LabRetrievalType::class.java)) {
          result.putSerializable("labRetrievalType", this.labRetrievalType as Serializable)
        } else {
          throw UnsupportedOperationException(LabRetrievalType::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("directLabListJson", this.directLabListJson)
        return result
      }
  }

  private data class ActionDataServicesFragmentToLabListFragment(
    val policyJson: String,
    val directLabListJson: String
  ) : NavDirections {
    /**
     * Equality of the data class covers both JSON strings, so two directions holding the same
     * strings compare equal.
     */
    override val actionId: Int = R.id.action_dataServicesFragment_to_labListFragment
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("policyJson", this.policyJson)
        result.putString("directLabListJson", this.directLabListJson)
        return result
      }
  }

  companion object {
    fun actionDataServicesFragmentToLabRetrievalTypeFragment(
      policyJson: String,
      labRetrievalType: LabRetrievalType,
      directLabListJson: String
    ): NavDirections = ActionDataServicesFragmentToLabRetrievalTypeFragment(
        policyJson,
        labRetrievalType,
        directLabListJson)

    fun actionDataServicesFragmentToLabListFragment(policyJson: String, directLabListJson: String):
        NavDirections = ActionDataServicesFragmentToLabListFragment(policyJson, directLabListJson)

    /**
     * The defaults here (false and null) mirror the ones in NavGraphDirections, so callers may
     * omit the argument in either place.
     */
    fun actionGlobalCodeEntryFragment(reentry: Boolean = false): NavDirections =
        NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    fun actionGlobalOrganizationListFragment(passType: String? = null): NavDirections =
        NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    /**
     * `passRequestJson` has no default and must be passed, even when it is null.
     */
    fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String,
        passRequestJson: String?): NavDirections =
        NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson, passRequestJson)

    fun actionGlobalCustomerSupportFragment(): NavDirections =
        NavGraphDirections.actionGlobalCustomerSupportFragment()
  }
}
