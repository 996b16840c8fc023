/*
 * Connects SMART Health Card file text to the barcode scanner state machine. canHandleBarcode
 * screens a barcode by test-parsing its text, and handleBarcode turns it into a Completed state
 * that holds the decoded file. Afterwards, canHandleCompletedState recognises that state and
 * getVerifiableCredential wraps its file as a VerifiableCredential.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.SMARTHealthCardVC

import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerException
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.ScannedBarcodeHandler

class SMARTHealthCardVCHandler: ScannedBarcodeHandler {
    companion object {
        private const val TAG = "SMARTHealthCardVCHandler"
    }

    override fun canHandleBarcode(barcode: ScannedBarcode): Boolean {
        if (barcode is ScannedBarcode.Text) {
            return SMARTHealthCardVCFile.canParse(barcode.text)
        }
        return false
    }

    override fun handleBarcode(
        barcode: ScannedBarcode,
        state: BarcodeScannerState
    ): BarcodeScannerState {
        if (barcode !is ScannedBarcode.Text) {
            throw BarcodeScannerException.InvalidHandler("$TAG cannot handle barcode type")
        }
        // A scan may start only from a state that is neither Completed nor InProgress; both of
        // those throw instead of being replaced.
        when (state) {
            is BarcodeScannerState.Completed -> throw BarcodeScannerException.InvalidState("Cannot handle barcode in completed state")
            is BarcodeScannerState.InProgress -> throw BarcodeScannerException.AlreadyInProgress("There's already another scan in progress")
            else -> {}
        }
        // The text is decoded a second time here, and a parse error propagates instead of
        // producing a state.
        return BarcodeScannerState.Completed(
            payload = SMARTHealthCardCompletedVCPayload.createFromString(barcode.text),
        )
    }

    override fun canHandleCompletedState(state: BarcodeScannerState.Completed): Boolean {
        return state.payload is SMARTHealthCardCompletedVCPayload
    }

    override suspend fun getVerifiableCredential(state: BarcodeScannerState.Completed): VerifiableCredential {
        val payload = state.payload
        // The type check protects callers that skip canHandleCompletedState; for them it becomes
        // an InvalidState error instead of a failed cast.
        if (payload !is SMARTHealthCardCompletedVCPayload) {
            throw BarcodeScannerException.InvalidState("Expecting completed state payload to be SMARTHealthCardVerifiableCredential. This should already be checked, so this should not happen")
        }
        return SMARTHealthCardVCVerifiableCredential(payload.verifiableCredential)
    }

}
