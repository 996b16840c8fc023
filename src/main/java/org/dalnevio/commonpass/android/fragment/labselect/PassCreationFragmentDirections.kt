/*
 * Builds the navigation actions available from the pass creation screen. One local action to the
 * pass card carries an index and a pass type. Every other action delegates to NavGraphDirections
 * with its arguments unchanged. The constructor is private, so callers use only the companion
 * functions.
 */
package org.dalnevio.commonpass.android.fragment.labselect

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import org.dalnevio.commonpass.android.NavGraphDirections
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.models.PassType

class PassCreationFragmentDirections private constructor() {
  private data class ActionPassCreationFragmentToPassCardFragment(
    val selectedIndex: Int = 0,
    val passType: PassType
  ) : NavDirections {
    override val actionId: Int = R.id.action_passCreationFragment_to_passCardFragment

    /**
     * The bundle is rebuilt on every read of arguments rather than cached.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putInt("selectedIndex", this.selectedIndex)
      // The check is made on the PassType class, not on the value, so every call takes the same
      // branch. If PassType is neither Parcelable nor Serializable, reading arguments throws
      // UnsupportedOperationException at navigation time.
      if (Parcelable::class.java.isAssignableFrom(PassType::class.java)) {
        result.putParcelable("passType", this.passType as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(PassType::class.java)) {
        result.putSerializable("passType", this.passType as Serializable)
      } else {
        throw UnsupportedOperationException(PassType::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    /**
     * selectedIndex defaults to 0 when the caller omits it; passType has no default.
     */
    fun actionPassCreationFragmentToPassCardFragment(selectedIndex: Int = 0,
        passType: PassType): NavDirections =
        ActionPassCreationFragmentToPassCardFragment(selectedIndex, passType)

    fun actionGlobalCodeEntryFragment(reentry: Boolean = false):
        NavDirections = NavGraphDirections.actionGlobalCodeEntryFragment(reentry)

    fun actionGlobalOrganizationListFragment(
      passType: String? = null): NavDirections =
        NavGraphDirections.actionGlobalOrganizationListFragment(passType)

    /**
     * passRequestJson may be null, which lets a caller send only the evidence details.
     */
    fun actionGlobalEvidenceResultFragment(evidenceDetailsJson: String,
        passRequestJson: String?): NavDirections =
        NavGraphDirections.actionGlobalEvidenceResultFragment(evidenceDetailsJson,
        passRequestJson)

    fun actionGlobalCustomerSupportFragment(): NavDirections =
        NavGraphDirections.actionGlobalCustomerSupportFragment()
  }
}
