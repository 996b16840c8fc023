package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.affinidi

import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState

/**
 * Holds the scanned URL of the credential.
 */
data class AffinidiCompletedPayload(val url: String) : BarcodeScannerState.CompletedPayload
