/*
 * Lets the user choose how to bring in records for a policy: scan a QR code, import a health
 * certificate, or, for the ALL retrieval type, reach a lab portal. The policy is parsed lazily
 * from the navigation argument JSON, and every choice forwards that JSON with navigateSafely. The
 * binding exists from onCreateView until onDestroyView, and setup runs in onViewCreated. After
 * layout, the visible cards are stretched to match the tallest one.
 */
package org.dalnevio.commonpass.android.fragment.labselect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import org.dalnevio.commonpass.LabRetrievalType
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.databinding.FragmentLabRetrievalTypeBinding
import org.dalnevio.commonpass.android.extensions.cameraPermissionGranted
import org.dalnevio.commonpass.android.extensions.launchBrowser
import org.dalnevio.commonpass.android.extensions.makeItalic
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.fragment.BaseToolbarFragment
import org.dalnevio.commonpass.android.fragment.makeLinks
import org.dalnevio.commonpass.android.widget.LabRetrievalCardView
import org.dalnevio.commonpass.models.swagger.visitpass.Policy
import org.dalnevio.commonpass.models.swagger.visitpass.expectingVaccineRecord

class LabRetrievalTypeFragment :
  BaseToolbarFragment(menuConfig = BaseToolbarFragment.MenuConfig.WithHomeNavigation()) {

  /**
   * Non-null only between onCreateView and onDestroyView; setupView reaches it through ?., so
   * setup does nothing when no view exists.
   */
  private var binding: FragmentLabRetrievalTypeBinding? = null
  private val fragmentArgs: LabRetrievalTypeFragmentArgs by navArgs()
  /**
   * Parsed on first access, which is the title check in setupView, and then reused for the rest of
   * the fragment's life.
   */
  private val policy by lazy { Policy.createFromJson(fragmentArgs.policyJson) }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? =
    FragmentLabRetrievalTypeBinding.inflate(inflater, container, false).run {
      binding = this
      binding?.root
    }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupView()
  }

  private fun setupView() {
    binding?.apply {
      // The title depends on policy.intent.expectingVaccineRecord, a separate check from
      // policy.vaccineExpected, which picks the portal entry below.
      title.setText(
        if (policy.intent.expectingVaccineRecord) R.string.retrieval_type_title_vaccines
        else R.string.retrieval_type_title_tests
      )
      setupBodyText(body)
      setupQrCodeCard(qrCodeCard)
      setupImportQrCard(importCard)
      // Only ALL adds a portal entry. When a vaccine is expected, the inline text link is shown.
      // Otherwise the portal card is made visible, which is the only place its visibility is set
      // to true.
      if (fragmentArgs.labRetrievalType == LabRetrievalType.ALL) {
        if (policy.vaccineExpected) setupLabLinkTextView(labLinkText)
        else setupAccessPortalCard(accessPortalCard)
      }

      setTallestCardHeightToAllCards()
    }
  }

  private fun FragmentLabRetrievalTypeBinding.setTallestCardHeightToAllCards() {
    // Runs after layout because heights read before layout are 0. Example: QR card 120, import
    // card 150, portal card 90 gives cardHeight 150 for every card that gets resized.
    root.doOnLayout {
      val cardHeight =
        maxOf(qrCodeCard.height, importCard.height, accessPortalCard.height)
      qrCodeCard.updateLayoutParams { height = cardHeight }
      importCard.updateLayoutParams { height = cardHeight }
      // A hidden portal card keeps its own height, so only visible cards share the common height.
      if (accessPortalCard.isVisible) {
        accessPortalCard.updateLayoutParams {
          height = cardHeight
        }
      }
    }
  }

  private fun setupBodyText(body: TextView) {
    // The link text is placed into the subtitle through the format string. makeLinks then makes
    // that substring clickable so it opens NO_QR_LANDING_PAGE_URL.
    val greenLink = body.context.getString(R.string.retrieval_type_subtitle_vaccines_link)

    body.text = body.context.getString(R.string.retrieval_type_subtitle_vaccines, greenLink)

    body.makeLinks(greenLink to View.OnClickListener { launchBrowser(NO_QR_LANDING_PAGE_URL) })
  }

  private fun setupLabLinkTextView(labLinkText: TextView) {
    val link = labLinkText.context.getString(R.string.retrieval_type_lab_vaccine_link)
    labLinkText.text = labLinkText.context.getString(
      R.string.retrieval_type_lab_vaccine_title, link
    )
    labLinkText.isVisible = true
    // Tapping the link uses the same lab-list navigation as tapping the portal card.
    labLinkText.makeLinks(link to View.OnClickListener { onAccessToPortalRequested() })
  }

  private fun setupAccessPortalCard(accessPortalCard: LabRetrievalCardView) {
    // Shows only the title and image, with the subtitle hidden.
    accessPortalCard.isVisible = true
    accessPortalCard.setOnClickListener { onAccessToPortalRequested() }
    accessPortalCard.binding.also { binding ->
      binding.cardSubtitle.isVisible = false
      binding.cardTitle.setText(R.string.retrieval_type_lab_title)
      binding.cardImage.setImageResource(R.drawable.ic_health_care_facility)
    }
  }

  /**
   * Shared by both portal entries. It forwards the direct lab list JSON along with the policy, and
   * the QR and import routes forward only the policy.
   */
  private fun onAccessToPortalRequested() =
    findNavController().navigateSafely(
      directions = LabRetrievalTypeFragmentDirections
        .actionLabRetrievalTypeFragmentToLabListFragment(
          policyJson = fragmentArgs.policyJson,
          directLabListJson = fragmentArgs.directLabListJson
        ),
      log = log
    )

  private fun setupQrCodeCard(qrCodeCard: LabRetrievalCardView) {
    qrCodeCard.binding.also { binding ->
      binding.cardTitle.setText(R.string.qr_code)
      binding.cardSubtitle.setText(R.string.retrieval_type_scan_message)
      binding.cardImage.setImageResource(R.drawable.ic_qr_icon)
      // Camera permission is checked at tap time, not during setup. If it is granted later, the
      // next tap goes straight to the scanner; without it, the tap opens the instructions screen.
      qrCodeCard.setOnClickListener {
        findNavController().navigateSafely(
          directions = if (requireContext().cameraPermissionGranted()) {
            LabRetrievalTypeFragmentDirections.actionLabRetrievalTypeFragmentToQRScanFragment(
              policyJson = fragmentArgs.policyJson
            )
          } else {
            LabRetrievalTypeFragmentDirections.actionLabRetrievalTypeFragmentToQRScanInstructionsFragment(
              policyJson = fragmentArgs.policyJson
            )
          },
          log = log
        )
      }
    }
  }

  private fun setupImportQrCard(importCard: LabRetrievalCardView) {
    val smartHealthCards = getString(R.string.smart_health_card)
    importCard.binding.also { binding ->
      binding.cardTitle.setText(R.string.digital_health_certificate)
      // Only the inserted smart-health-card words are italicized, not the whole subtitle.
      binding.cardSubtitle.text = getString(R.string.retrieval_type_import_message, smartHealthCards)
        .makeItalic(smartHealthCards)
      binding.cardImage.setImageResource(R.drawable.ic_get_from_phone)
      importCard.setOnClickListener {
        findNavController().navigateSafely(
          directions = LabRetrievalTypeFragmentDirections
            .actionLabRetrievalTypeFragmentToQRImportFragment(fragmentArgs.policyJson),
          log = log
        )
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Drops view references once the view is gone, because the fragment can outlive its view.
    binding = null
  }

  companion object {
    /**
     * The destination of the body-text link in setupBodyText.
     */
    const val NO_QR_LANDING_PAGE_URL = "https://health-pass.example/no-qr"
  }
}
