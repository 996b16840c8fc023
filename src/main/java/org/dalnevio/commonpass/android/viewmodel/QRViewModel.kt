/*
 * Turns scanned barcode frames into evidence through a scan-session state machine, and publishes
 * scanner state, evidence, policy-satisfaction and debugging-consent results as LiveData.
 * handleBarcodes feeds each barcode to the current machine and posts its state after every frame.
 * Once the machine reports completion, its verifiable credential goes to the pass repository,
 * which returns the evidence. Scanner exceptions become NotSatisfiedException before they reach
 * the evidence stream. The scanSession field persists across calls, so parts of a multi-part code
 * accumulate; clear resets the streams but leaves the session alone.
 */
package org.dalnevio.commonpass.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Kermit
import kotlinx.coroutines.launch
import org.dalnevio.commonpass.EvidenceResult
import org.dalnevio.commonpass.LabAuthorizationDelegate
import org.dalnevio.commonpass.commontrust.CommonTrustService
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Policy
import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerException
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerStateMachine
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.toNotSatisfiedException
import org.dalnevio.commonpass.repos.PassRepo

class QRViewModel(
    private val commonTrustService: CommonTrustService,
    private val passRepo: PassRepo,
    private val labAuthorizationDelegate: LabAuthorizationDelegate,
    private val log: Kermit
) : ViewModel() {

    /**
     * Starts at Initial so observers have a state before any frame is scanned.
     */
    val scannerStateLiveData: MutableLiveData<BarcodeScannerState> =
        MutableLiveData(BarcodeScannerState.Initial)
    val evidenceLiveData: MutableLiveData<CPResult<List<Evidence>>> = MutableLiveData()
    val evidenceSatisfactionLiveData: MutableLiveData<CPResult<EvidenceResult>> = MutableLiveData()
    val debuggingConsentLiveData: MutableLiveData<String> = MutableLiveData()
    /**
     * Null until the first barcode arrives; it is replaced only when the held machine reports
     * completion.
     */
    private var scanSession: BarcodeScannerStateMachine? = null

    fun handleBarcodes(barcodes: List<ScannedBarcode>) {
        viewModelScope.launch {
            // One state machine per scan session, so the parts of a multi-part code add up across
            // frames; a completed session gives way to a fresh one.
            val evidenceListResults = barcodes.map { barcode ->
                val barcodeScannerStateMachine = scanSession?.takeUnless { it.isCompleted() }
                    ?: commonTrustService.createBarcodeScannerStateMachine().also { scanSession = it }
                try {
                    handleBarcode(barcodeScannerStateMachine, barcode)
                    // A still-partial scan yields null, which the selection below skips.
                    return@map if (scanningIsComplete(barcodeScannerStateMachine)) {
                        getEvidenceFromPayload(barcodeScannerStateMachine)
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    // Errors are caught per barcode, so one bad frame does not stop the rest of
                    // the batch from being processed.
                    return@map CPResult.Error(e)
                }
            }
            // At most one result is posted per batch, and the first Success beats any Error. For
            // example, [Error, null, Success] posts the Success, [null, Error] posts the Error,
            // and an all-null batch posts nothing.
            val someSuccess: CPResult.Success<List<Evidence>> = evidenceListResults
                .firstOrNull { it is CPResult.Success }
                ?.let { it as CPResult.Success }
                ?: let {
                    val someError: CPResult.Error = evidenceListResults
                        .firstOrNull { it is CPResult.Error }
                        ?.let { it as CPResult.Error }
                        ?: return@launch
                    evidenceLiveData.postValue(someError)
                    return@launch
                }
            evidenceLiveData.postValue(someSuccess)
        }
    }

    @Throws(Exception::class)
    private fun handleBarcode(
        barcodeScannerStateMachine: BarcodeScannerStateMachine,
        barcode: ScannedBarcode
    ) {
        try {
            val state = barcodeScannerStateMachine.handleBarcode(barcode, log)
            // postValue delivers asynchronously, so when one batch posts several states in a row,
            // observers may see only the last of them.
            scannerStateLiveData.postValue(state)
        } catch (e: BarcodeScannerException) {
            // Only scanner exceptions are converted; any other exception passes through unchanged
            // to the per-barcode catch in handleBarcodes.
            throw e.toNotSatisfiedException()
        }
    }

    private suspend fun getEvidenceFromPayload(barcodeScannerStateMachine: BarcodeScannerStateMachine):
            CPResult<List<Evidence>> {
        return try {
            val verifiableCredential =
                getVerifiableCredential(barcodeScannerStateMachine)
            val evidence = passRepo.getEvidenceFromQR(verifiableCredential)
            CPResult.Success(evidence)
        } catch (e: Exception) {
            // Failures from assembling the credential or from the repository become an Error
            // result instead of being thrown.
            CPResult.Error(e)
        }
    }

    suspend fun getVerifiableCredential(barcodeScannerStateMachine: BarcodeScannerStateMachine):
            VerifiableCredential {
        try {
            return barcodeScannerStateMachine.getVerifiableCredential()
        } catch (e: BarcodeScannerException) {
            throw e.toNotSatisfiedException()
        }
    }

    fun checkPolicySatisfaction(policy: Policy, evidence: List<Evidence>) {
        viewModelScope.launch {
            // The value is set directly because viewModelScope runs on the main dispatcher, so
            // setValue is called on the main thread.
            evidenceSatisfactionLiveData.value =
                labAuthorizationDelegate.performPolicySatisfactionCheck(policy, evidence)
        }
    }

    fun scanningIsComplete(barcodeScannerStateMachine: BarcodeScannerStateMachine): Boolean {
        return barcodeScannerStateMachine.isCompleted()
    }

    /**
     * Resets the result streams, so a screen coming back does not replay the last result.
     */
    fun clear() {
        scannerStateLiveData.value = BarcodeScannerState.Initial
        // None replaces the last result, so a returning observer does not receive the old evidence
        // again.
        evidenceLiveData.value = CPResult.None
        evidenceSatisfactionLiveData.value = CPResult.None
        debuggingConsentLiveData.value = null
    }

    fun consentToDebugging(somethingWentWrong: NotSatisfiedException.SomethingWentWrong) {
        viewModelScope.launch {
            // A null jsonString is sent as an empty string instead.
            debuggingConsentLiveData.value =
                labAuthorizationDelegate.consentToDebugging(somethingWentWrong.jsonString ?: "")
        }
    }
}
