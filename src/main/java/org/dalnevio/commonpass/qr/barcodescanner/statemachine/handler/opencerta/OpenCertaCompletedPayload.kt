/*
 * Carries an assembled fragment set as the scanner's completed-state payload for credential
 * extraction.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.opencerta

import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState

data class OpenCertaCompletedPayload(
    val fragmentSet: QRCodeFragmentSet
): BarcodeScannerState.CompletedPayload
