/*
 * Recognises SMART Health Card QR text, turns it into a completed scanner state and then into a
 * verifiable credential. A text barcode that starts with the shc:/ prefix passes canHandleBarcode.
 * handleBarcode then strips the prefix, decodes the digit pairs into a JWT and wraps it in a
 * completed payload in one step, with no in-progress stage. canHandleCompletedState and
 * getVerifiableCredential both check for that payload type, so the credential is built from the
 * same decoded JWT string.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.SMARTHealthCard

import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerException
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.ScannedBarcodeHandler

internal class SMARTHealthCardHandler : ScannedBarcodeHandler {
    override fun canHandleBarcode(barcode: ScannedBarcode): Boolean {
        return barcode is ScannedBarcode.Text && barcode.text.startsWith(SMARTHealthCardPrefix)
    }

    @Throws(
        BarcodeScannerException.AlreadyInProgress::class,
        BarcodeScannerException.InvalidHandler::class,
        BarcodeScannerException.InvalidState::class,
        BarcodeScannerException.MalformedQRCode::class
    )
    override fun handleBarcode(
        barcode: ScannedBarcode,
        state: BarcodeScannerState
    ): BarcodeScannerState {
        // The checks run in this order, so a non-text barcode is rejected before the state is
        // examined, and any state other than Completed or InProgress goes ahead to decoding.
        if (barcode !is ScannedBarcode.Text) throw BarcodeScannerException.InvalidHandler("$TAG cannot handle barcode type")
        if (state is BarcodeScannerState.Completed) throw BarcodeScannerException.InvalidState("Cannot handle barcode in completed state")
        if (state is BarcodeScannerState.InProgress) throw BarcodeScannerException.AlreadyInProgress("There's already another scan in progress")

        // The prefix must be removed first, because its letters would make the first digit pair
        // non-numeric and decoding would throw MalformedQRCode.
        val decodedJwt = decode(barcode.text.removePrefix(SMARTHealthCardPrefix))

        // Since SMARTHealthCard is just returning the JWT itself
        val payload = SMARTHealthCardCompletedPayload(decodedJwt)
        return BarcodeScannerState.Completed(payload)
    }

    /**
     * This is the same payload-type test that getVerifiableCredential repeats, so a Completed
     * state built by this handler is always claimed by it.
     */
    override fun canHandleCompletedState(state: BarcodeScannerState.Completed): Boolean {
        return state.payload is SMARTHealthCardCompletedPayload;
    }

    @Throws(BarcodeScannerException.InvalidState::class)
    override suspend fun getVerifiableCredential(state: BarcodeScannerState.Completed): VerifiableCredential {
        val payload = state.payload
        // A Completed state that holds another handler's payload ends here in InvalidState instead
        // of producing a credential.
        if (payload !is SMARTHealthCardCompletedPayload) throw BarcodeScannerException.InvalidState(
            "Expecting completed state payload to be SMARTHealthCardVerifiableCredential. " +
                    "This should already be checked, so this should not happen"
        )
        return SMARTHealthCardVerifiableCredential(payload.jwt)
    }

    companion object {
        private const val TAG = "SMARTHealthCardHandler"
        const val SMARTHealthCardPrefix = "shc:/"
        /**
         * This is the character code of '-', 45, which is added to each two-digit value during
         * decoding.
         */
        private val encodingOffset = "-".single().code

        // Each pair of digits encodes one character, offset from '-'
        @Throws(BarcodeScannerException.MalformedQRCode::class)
        fun decode(numericEncodedString: String): String {
            // Even number
            if (numericEncodedString.length % 2 != 0) throw BarcodeScannerException.MalformedQRCode("uneven string")

            // An empty input passes the even-length check and decodes to an empty string.
            // Otherwise index i reads characters 2i and 2i+1, so an input of length 6 yields three
            // characters.
            return (0 until numericEncodedString.length / 2).map {
                // Two digits plus the code of '-' (45) give one character, e.g. "56" → 101 → 'e'
                // and "00" → '-'. A non-digit pair makes the code malformed.
                val charCode = (numericEncodedString.slice(it * 2..it * 2 + 1).toIntOrNull()
                    ?: throw BarcodeScannerException.MalformedQRCode("not numeric")) + encodingOffset
                charCode.toChar()
            }.toCharArray().concatToString()
        }
    }
}
