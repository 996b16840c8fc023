/*
 * Exposes an in-progress fragment builder to the state machine, reporting scanned and expected
 * counts read directly from it.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.opencerta

import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState

data class OpenCertaProgress(
    val builder: QRCodeFragmentSet.Builder
): BarcodeScannerState.Progress {
    override val scannedCount: Int
        get() = builder.size

    override val totalCount: Int
        get() = builder.expectedFragmentCount
}
