/*
 * Holds the decoded SMART Health Card JWT as a completed scanner state's payload.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.SMARTHealthCard

import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState

data class SMARTHealthCardCompletedPayload(val jwt: String) : BarcodeScannerState.CompletedPayload
