/*
 * Lets the user pick an image from the gallery instead of the camera, then verifies any QR codes
 * found in it against a policy read from the navigation argument. Decoded barcodes go to
 * QRViewModel. Its LiveData results are passed to a ScannedBarcodeHelperImpl, which calls back
 * into this fragment through QRHelperListener to show loading, request a policy check, navigate to
 * the evidence result, or ask for debugging consent. The helper must exist before the observers
 * fire, and the picker opens only after the observers are registered.
 */
package org.dalnevio.commonpass.android.fragment.labselect.qr

import android.app.Dialog
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import org.dalnevio.commonpass.android.QRHelperListener
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.ScannedBarcodeHelperImpl
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.fragment.showLoadingDialog
import org.dalnevio.commonpass.android.fragment.showSomethingWentWrongDialog
import org.dalnevio.commonpass.android.viewmodel.QRViewModel
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.models.EvidenceResultData
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Policy
import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode
import org.koin.androidx.viewmodel.ext.android.viewModel

class QRImportFragment : GalleryFragment(), QRHelperListener {

    private val fragmentArgs: QRImportFragmentArgs by navArgs()
    private val viewModel: QRViewModel by viewModel()
    /**
     * Parsed from the JSON argument on first use; both the helper and isForVaccineRecord read this
     * same instance.
     */
    private val policy by lazy { Policy.createFromJson(fragmentArgs.policyJson) }
    /**
     * Assigned in attachLiveDataObservers; the observers and the cancel callback would throw if
     * they ran before that assignment.
     */
    private lateinit var qrHelper: ScannedBarcodeHelperImpl
    private var loadingDialog: Dialog? = null
    private var somethingWrongDialog: Dialog? = null
    private val isForVaccineRecord get() = policy.vaccineExpected

    override fun attachLiveDataObservers() {
        // Built before any observe call, because LiveData can deliver a held value at once, and
        // each observer uses qrHelper.
        qrHelper = ScannedBarcodeHelperImpl(
            resources,
            policy,
            this
        )

        viewModel.scannerStateLiveData.observe(viewLifecycleOwner) { qrHelper.handleScannerStateUpdate(it) }
        viewModel.evidenceLiveData.observe(viewLifecycleOwner) { qrHelper.handleEvidenceListResult(it) }
        viewModel.evidenceSatisfactionLiveData.observe(viewLifecycleOwner) { qrHelper.handleEvidenceSatisfactionResult(it) }
        // Null consent values are dropped here, so the helper only ever receives a real result.
        viewModel.debuggingConsentLiveData.observe(viewLifecycleOwner) { it?.let(qrHelper::handleDebuggingConsentResult) }

        // Opened last, so results produced from the chosen image reach observers that are already
        // attached.
        showImagePicker()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.clear()
    }

    override val usesCamera: Boolean
        get() = false

    override fun statusChanged(statusString: String) {
        // no op since we don't use camera
    }

    /**
     * The scanning flag is ignored, since no camera is running; every barcode is forwarded.
     */
    override fun handleBarcodes(barcodes: List<ScannedBarcode>, scanning: Boolean) {
        viewModel.handleBarcodes(barcodes)
    }

    override fun showLoading() {
        // The policy's vaccineExpected flag picks between the vaccine-record and test-result
        // wording.
        val message = getString(if (isForVaccineRecord) R.string.verifying_vaccine_records else R.string.verifying_test_results)
        // Kept so later callbacks can dismiss it before showing another dialog or navigating away.
        loadingDialog = showLoadingDialog(message)
    }

    override fun showQRNotSupported() {
        loadingDialog?.dismiss()
        showFileNotSupportedDialog()
    }

    override fun checkPolicy(policy: Policy, evidence: List<Evidence>) {
        viewModel.checkPolicySatisfaction(policy, evidence)
    }

    override fun navigateToEvidenceResult(evidenceResultData: EvidenceResultData, passRequestJson: String?) {
        loadingDialog?.dismiss()
        findNavController().navigateSafely(
            QRImportFragmentDirections.actionGlobalEvidenceResultFragment(
                evidenceResultData.jsonString,
                passRequestJson
            ),
            log
        )
    }

    override fun consentToDebugging(
        somethingWentWrong: NotSatisfiedException.SomethingWentWrong,
        fallbackException: NotSatisfiedException
    ) {
        val message = getString(if (isForVaccineRecord) {
            R.string.something_went_wrong_vaccine_records_dialog_message
        } else {
            R.string.something_went_wrong_test_results_dialog_message
        })

        // Confirm dismisses both dialogs, shows a sending dialog and sends consent, whose result
        // returns through debuggingConsentLiveData. Cancel hands both exceptions back to the
        // helper for fallback navigation.
        somethingWrongDialog = showSomethingWentWrongDialog(
            message,
            confirmButton = {
                somethingWrongDialog?.dismiss()
                loadingDialog?.dismiss()
                loadingDialog = showLoadingDialog(getString(R.string.sending_results))
                viewModel.consentToDebugging(somethingWentWrong)
            },
            cancelButton = {
                somethingWrongDialog?.dismiss()
                qrHelper.navigateWithException(somethingWentWrong, fallbackException)
            }
        )
    }
}
