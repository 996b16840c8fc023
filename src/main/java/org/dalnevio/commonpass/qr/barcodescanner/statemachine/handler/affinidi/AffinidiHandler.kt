/*
 * Turns any scanned URL barcode into a completed scanner state and later into a credential.
 * handleBarcode rejects barcodes that are not URLs and states that are already completed or in
 * progress. It then wraps the URL in an AffinidiCompletedPayload inside a Completed state.
 * getVerifiableCredential reads that payload back and builds an AffinidiVerifiableCredential from
 * the same URL, so canHandleCompletedState should pick this handler first.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.affinidi

import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerException
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.ScannedBarcodeHandler

class AffinidiHandler: ScannedBarcodeHandler {
    companion object {
        private val TAG = AffinidiHandler::class.simpleName
    }
    /**
     * Any URL barcode qualifies, because the URL text itself is never inspected.
     */
    override fun canHandleBarcode(barcode: ScannedBarcode): Boolean {
        return barcode is ScannedBarcode.URL
    }

    override fun handleBarcode(
        barcode: ScannedBarcode,
        state: BarcodeScannerState
    ): BarcodeScannerState {
        if (barcode !is ScannedBarcode.URL) {
            throw BarcodeScannerException.InvalidHandler("$TAG cannot handle barcode type")
        }

        // State checks come before building the payload, so a rejected scan leaves no new state
        // behind.
        if (state is BarcodeScannerState.Completed) {
            throw BarcodeScannerException.InvalidState("Cannot handle barcode in completed state")
        }

        if (state is BarcodeScannerState.InProgress) {
            throw BarcodeScannerException.AlreadyInProgress("There's already another scan in progress")
        }

        // The URL is stored unchanged, and no validation or fetching happens here.
        val payload = AffinidiCompletedPayload(barcode.url)
        return BarcodeScannerState.Completed(payload)
    }

    override fun canHandleCompletedState(state: BarcodeScannerState.Completed): Boolean {
        return state.payload is AffinidiCompletedPayload
    }

    override suspend fun getVerifiableCredential(state: BarcodeScannerState.Completed): VerifiableCredential {
        val payload = state.payload
        if (payload !is AffinidiCompletedPayload) {
            throw BarcodeScannerException.InvalidState("Expecting completed state payload to be AffinidiCompletedPayload. This should already be checked, so this should not happen")
        }
        return AffinidiVerifiableCredential(payload.url)
    }
}
