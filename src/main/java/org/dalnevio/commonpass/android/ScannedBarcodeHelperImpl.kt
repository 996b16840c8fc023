/*
 * Turns barcode-scanner progress and evidence results into calls on a QRHelperListener, holding
 * just enough state to finish an error flow later. Scanner states update a status line or show
 * loading, and a decoded evidence list is kept and, on success, sent for a policy check. That
 * check either opens the success result or becomes an error. SomethingWentWrong errors are parked
 * in the two exception fields while the listener asks for debugging consent, and
 * handleDebuggingConsentResult then resumes navigation with them; every other error navigates at
 * once.
 */
package org.dalnevio.commonpass.android

import android.content.res.Resources
import org.dalnevio.commonpass.EvidenceResult
import org.dalnevio.commonpass.android.fragment.EvidenceDetailsFragment
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.models.EvidenceResultData
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Policy
import org.dalnevio.commonpass.qr.ScannedBarcodeHelper
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState

class ScannedBarcodeHelperImpl(
    val resources: Resources,
    val policy: Policy,
    private val qrHelperListener: QRHelperListener
) : ScannedBarcodeHelper {

    /**
     * Latest evidence-list result, success or error; navigateWithException reads it so an error
     * screen can still show the evidence that was decoded.
     */
    private var evidenceResult: CPResult<List<Evidence>>? = null
    var notSatisfiedException: NotSatisfiedException? = null
    private var fallbackException: NotSatisfiedException? = null
        
    override fun handleScannerStateUpdate(scannerStatus: BarcodeScannerState) {

        when (scannerStatus) {

            is BarcodeScannerState.InProgress -> {
                val progress = scannerStatus.progress
                // Fills the progress string with the scanned and total counts, for example 2 and 5
                // for two of five scanned.
                val statusText = resources.getString(
                    R.string.qr_status_progress,
                    progress.scannedCount,
                    progress.totalCount
                )
                qrHelperListener.statusChanged(statusText)
            }

            is BarcodeScannerState.Completed -> {
                qrHelperListener.showLoading()
            }
            else -> {}
        }
    }

    override fun handleEvidenceListResult(result: CPResult<List<Evidence>>) {

        evidenceResult = result

        when (result) {
            is CPResult.Success -> {
                qrHelperListener.checkPolicy(policy, result.data)
            }

            is CPResult.Error -> {
                handleException(result.exception)
            }
            else -> {}
        }
    }

    override fun handleEvidenceSatisfactionResult(result: CPResult<EvidenceResult>) {

        when (result) {

            is CPResult.Success -> {

                if (result.data.satisfied) {
                    qrHelperListener.navigateToEvidenceResult(
                        EvidenceDetailsFragment.createSuccessData(
                            resources,
                            result.data.passRequest
                        ),
                        result.data.passRequest.jsonString
                    )
                } else {
                    // An unsatisfied policy is reported as SomethingWentWrong, so handleException
                    // sends it down the debugging-consent path instead of navigating straight
                    // away.
                    handleException(
                        NotSatisfiedException.SomethingWentWrong("Some requirements are not applicable and/or satisfied")
                    )
                }
            }

            is CPResult.Error -> {
                handleException(result.exception)
            }
            else -> {}
        }
    }

    override fun handleDebuggingConsentResult(result: String) {

        // The consent answer string is not read. If the stored exception is null or not a
        // NotSatisfiedException, navigateWithException uses the stored fallback, or an
        // UNKNOWN_ERROR SomethingWentWrong when none was stored.
        navigateWithException(notSatisfiedException, fallbackException ?: NotSatisfiedException.SomethingWentWrong(
            null, null, NotSatisfiedException.Companion.NotSatisfiedCodes.UNKNOWN_ERROR.code)
        )
    }

    override fun handleException(
        exception: Throwable?,
        fallbackException: NotSatisfiedException
    ) {
        // Both exceptions are stored before consent is requested because
        // handleDebuggingConsentResult reads them when the answer arrives; if it runs before
        // anything was stored, it ends in the unknown-error case.
        if (exception is NotSatisfiedException.SomethingWentWrong) {
            notSatisfiedException = exception
            this.fallbackException = fallbackException

            qrHelperListener.consentToDebugging(exception, fallbackException)
        }
        else {
            navigateWithException(exception, fallbackException)
        }
    }

    fun navigateWithException(e: Throwable?, fallbackException: NotSatisfiedException) {

        // Null or any Throwable that is not a NotSatisfiedException is replaced by the fallback,
        // so the branches below always receive a NotSatisfiedException.
        when (val exception = e as? NotSatisfiedException ?: fallbackException) {
            is NotSatisfiedException.QRCodeNotRecognized,
            is NotSatisfiedException.QRCodeNotSupported -> {
                qrHelperListener.showQRNotSupported()
            }

            else -> {
                // The decoded evidence is passed only when the last list result was a Success;
                // after a list error it is null.
                val resultData = EvidenceDetailsFragment.createErrorData(
                    policy.vaccineExpected,
                    resources,
                    exception,
                    (evidenceResult as? CPResult.Success<List<Evidence>>)?.data
                )

                // The error path has no pass JSON, so null is given where the success path passes
                // passRequest.jsonString.
                qrHelperListener.navigateToEvidenceResult(resultData, null)
            }
        }
    }
}
