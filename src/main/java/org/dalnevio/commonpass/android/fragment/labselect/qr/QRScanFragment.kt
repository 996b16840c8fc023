/*
 * Scans barcodes for a policy-bound check and steers the screen through the outcome. Each scan
 * goes to QRViewModel, whose live data are relayed to a ScannedBarcodeHelperImpl built with this
 * fragment as its listener, and the listener overrides here show dialogs, update status or
 * navigate. loadingDialog is shared across those callbacks, so each later step dismisses whatever
 * loading dialog an earlier one opened.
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

class QRScanFragment : ScannerFragment(), QRHelperListener {
    private lateinit var qrHelper: ScannedBarcodeHelperImpl
    private val fragmentArgs: QRScanFragmentArgs by navArgs()
    private val viewModel: QRViewModel by viewModel()
    /**
     * Parsed from the navigation argument only on first use, then reused by the helper and by
     * isForVaccineRecord.
     */
    private val policy by lazy { Policy.createFromJson(fragmentArgs.policyJson) }
    /**
     * Set on every handleBarcodes call and read by showQRNotSupported to choose which
     * not-supported dialog to show.
     */
    var scannedFromCamera = false
    private val isForVaccineRecord
        get() = policy.vaccineExpected

    var somethingWrongDialog: Dialog? = null

    var loadingDialog: Dialog? = null

    override val usesCamera: Boolean get() {
        return true
    }

    override fun attachLiveDataObservers() {
        // The helper must exist before any observer fires, since all four observers call it and it
        // is lateinit.
        qrHelper = ScannedBarcodeHelperImpl(resources, policy, this)
        // Observers follow viewLifecycleOwner, so they detach when the view is destroyed.
        viewModel.scannerStateLiveData.observe(viewLifecycleOwner, {
            qrHelper.handleScannerStateUpdate(it)
        })
        viewModel.evidenceLiveData.observe(viewLifecycleOwner, {
            qrHelper.handleEvidenceListResult(it)
        })

        viewModel.evidenceSatisfactionLiveData.observe(viewLifecycleOwner, {
            qrHelper.handleEvidenceSatisfactionResult(it)
        })


        viewModel.debuggingConsentLiveData.observe(viewLifecycleOwner, {
            // Null consent values are ignored rather than passed to the helper.
            it?.let(qrHelper::handleDebuggingConsentResult)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.clear()
    }


    override fun showLoading() {
        // A vaccine-expecting policy shows vaccine wording; any other policy shows test-result
        // wording.
        val loadingString = if (isForVaccineRecord) R.string.verifying_vaccine_records else R.string.verifying_test_results
        // Kept so a later callback can dismiss it.
        loadingDialog = showLoadingDialog(getString(loadingString))
    }

    override fun showQRNotSupported() {
        loadingDialog?.dismiss()
        showFileNotSupportedDialog(scannedFromCamera)
    }

    override fun checkPolicy(policy: Policy, evidence: List<Evidence>) {
        viewModel.checkPolicySatisfaction(policy, evidence)
    }

    override fun navigateToEvidenceResult(evidenceResultData: EvidenceResultData, passRequestJson: String?) {
        loadingDialog?.dismiss()
        // The evidence travels as its JSON string, next to the optional pass request JSON.
        val navDir = QRScanFragmentDirections.actionGlobalEvidenceResultFragment(evidenceResultData.jsonString, passRequestJson)
        findNavController().navigateSafely(navDir, log)
    }

    override fun statusChanged(statusString: String) {
        statusTextView.text = statusString
        // A multi-part code is in progress: scan on for its other parts.
        startScanning()
    }


    override fun consentToDebugging(somethingWentWrong: NotSatisfiedException.SomethingWentWrong, fallbackException: NotSatisfiedException) {
        // The test-result message is the default, replaced below when the policy expects a
        // vaccine.
        var wrongString = R.string.something_went_wrong_test_results_dialog_message
        if (isForVaccineRecord) {
            wrongString = R.string.something_went_wrong_vaccine_records_dialog_message
        }
        // On consent, the current loading dialog is swapped for a sending-results one before the
        // view model is told; on refusal, the helper navigates using both exceptions.
        somethingWrongDialog = showSomethingWentWrongDialog(getString(wrongString), { _ ->
            somethingWrongDialog?.dismiss()
            loadingDialog?.dismiss()
            loadingDialog = showLoadingDialog(getString(R.string.sending_results))
            viewModel.consentToDebugging(somethingWentWrong)
        }, {
            somethingWrongDialog?.dismiss()
            qrHelper.navigateWithException(somethingWentWrong, fallbackException)
        }
        )
    }


    override fun handleBarcodes(barcodes: List<ScannedBarcode>, scanning: Boolean) {
        this.scannedFromCamera = scanning
        // Barcodes go to the view model before scanning stops, so an exception from stopScanning
        // is only logged and cannot stop them being processed.
        viewModel.handleBarcodes(barcodes)
        try {
            stopScanning()
        } catch (e: Exception) {
            log.e(e) { "" }
        }
    }

}
