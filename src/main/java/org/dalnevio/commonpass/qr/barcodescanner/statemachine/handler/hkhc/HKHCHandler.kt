/*
 * Recognizes text barcodes in the HKSARG format and moves them through the scanner state machine
 * to a completed state and then to a credential. isValidHKHC is the shared check: a regex must
 * match the whole text, and its last pipe-separated field must base64-decode. handleBarcode
 * rejects the wrong barcode type and states that are completed or in progress. It re-runs the
 * format check before storing the text in an HKHCCompletedPayload, and getVerifiableCredential
 * turns that payload into an HKHCVerifiableCredential.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.hkhc

import org.dalnevio.commonpass.base64Decode
import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerException
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.ScannedBarcodeHandler

class HKHCHandler : ScannedBarcodeHandler {
    companion object {
        private val TAG by lazy { HKHCHandler::class.simpleName }
        /**
         * Needs the prefix HKSARG|, one or more fields each ending in a pipe, and a non-empty last
         * field; for "HKSARG|a|b|QUJD" the greedy repeat leaves "QUJD" as the last group.
         */
        private val HKHC_REGEX = Regex("^HKSARG\\|(.*\\|)+(.+)$")

        fun isValidHKHC(vc: String): Boolean {
            val matches =
                HKHC_REGEX.matchEntire(vc)
            // matchEntire returns null for text that does not match, so non-matching text falls
            // through to false.
            if (matches?.groupValues != null) {
                // The last field must be valid base64
                val base64 = matches.groupValues.last()
                return try {
                    base64.base64Decode()
                    true
                } catch (e: IllegalArgumentException) {
                    false
                }
            }
            return false
        }
    }

    override fun canHandleBarcode(barcode: ScannedBarcode): Boolean {
        return if (barcode is ScannedBarcode.Text) {
            isValidHKHC(barcode.text)
        } else {
            false
        }
    }

    override fun handleBarcode(
        barcode: ScannedBarcode,
        state: BarcodeScannerState
    ): BarcodeScannerState {
        if (barcode !is ScannedBarcode.Text) {
            throw BarcodeScannerException.InvalidHandler("$TAG cannot handle barcode type")
        }

        if (state is BarcodeScannerState.Completed) {
            throw BarcodeScannerException.InvalidState("Cannot handle barcode in completed state")
        }

        if (state is BarcodeScannerState.InProgress) {
            throw BarcodeScannerException.AlreadyInProgress("There's already another scan in progress")
        }

        // Repeats the format check so that text that is not HKHC is rejected even if
        // canHandleBarcode was skipped.
        if (!canHandleBarcode(barcode)) {
            throw BarcodeScannerException.InvalidHandler("$TAG cannot handle barcode")
        }

        val payload = HKHCCompletedPayload(barcode.text)
        return BarcodeScannerState.Completed(payload)
    }

    override fun canHandleCompletedState(state: BarcodeScannerState.Completed): Boolean {
        return state.payload is HKHCCompletedPayload
    }

    override suspend fun getVerifiableCredential(state: BarcodeScannerState.Completed): VerifiableCredential {
        val payload = state.payload
        if (payload !is HKHCCompletedPayload) {
            throw BarcodeScannerException.InvalidState("Expecting completed state payload to be ${HKHCCompletedPayload::class.simpleName}. This should already be checked, so this should not happen")
        }
        return HKHCVerifiableCredential(payload.vc)
    }
}
