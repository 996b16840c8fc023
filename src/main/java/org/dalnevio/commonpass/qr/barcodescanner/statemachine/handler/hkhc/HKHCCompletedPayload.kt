/*
 * Holds the full scanned HKHC text that HKHCHandler places in a completed state.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.hkhc

import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState

class HKHCCompletedPayload(val vc: String): BarcodeScannerState.CompletedPayload
