/*
 * Defines what each barcode-format handler supplies to the scanner state machine. canHandleBarcode
 * selects a handler for a scan, and handleBarcode turns the barcode and current state into the
 * next state. For a Completed state, canHandleCompletedState selects the handler whose
 * getVerifiableCredential builds the credential.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler

import java.io.IOException

import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerException
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState

interface ScannedBarcodeHandler {
    fun canHandleBarcode(barcode: ScannedBarcode): Boolean

    @Throws(
        BarcodeScannerException.AlreadyInProgress::class,
        BarcodeScannerException.InvalidHandler::class,
        BarcodeScannerException.InvalidState::class,
        BarcodeScannerException.InvalidVerifiableCredential::class,
        BarcodeScannerException.MalformedQRCode::class
    )
    /**
     * The SMART Health Card implementation checks the barcode type and state again here rather
     * than relying on canHandleBarcode having been called first.
     */
    fun handleBarcode(barcode: ScannedBarcode, state: BarcodeScannerState): BarcodeScannerState
    fun canHandleCompletedState(state: BarcodeScannerState.Completed): Boolean

    /**
     * Being suspend and declaring IOException lets implementations perform I/O while building the
     * credential.
     */
    @Throws(IOException::class, BarcodeScannerException.InvalidState::class)
    suspend fun getVerifiableCredential(state: BarcodeScannerState.Completed): VerifiableCredential
}
