/*
 * Callbacks that deliver scanner state, evidence results and lists, debugging consent answers and
 * errors to one implementer.
 */
package org.dalnevio.commonpass.qr

import org.dalnevio.commonpass.EvidenceResult
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState

interface ScannedBarcodeHelper {
    fun handleEvidenceSatisfactionResult(result: CPResult<EvidenceResult>);
    fun handleDebuggingConsentResult(result: String);
    fun handleScannerStateUpdate(scannerStatus: BarcodeScannerState);
    /**
     * Without a fallback argument, SomethingWentWrong is built from the exception's message, or
     * from fixed text if the exception or its message is null.
     */
    fun handleException(
        exception: Throwable?,
        fallbackException: NotSatisfiedException
        = NotSatisfiedException.SomethingWentWrong(
            exception?.message ?: "Something Went Wrong",
            null
        )
    );
    fun handleEvidenceListResult(result: CPResult<List<Evidence>>);
}
