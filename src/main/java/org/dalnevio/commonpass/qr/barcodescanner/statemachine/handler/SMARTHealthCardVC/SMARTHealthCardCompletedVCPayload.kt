/*
 * Holds a decoded SMARTHealthCardVCFile as the payload that a completed scanner state carries.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.SMARTHealthCardVC

import kotlinx.serialization.json.Json
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState

data class SMARTHealthCardCompletedVCPayload(
    val verifiableCredential: SMARTHealthCardVCFile
) : BarcodeScannerState.CompletedPayload {
    companion object {
        /**
         * Any decoding error reaches the caller, so no payload is built for text that fails to
         * parse.
         */
        fun createFromString(jsonString: String): SMARTHealthCardCompletedVCPayload {
            return SMARTHealthCardCompletedVCPayload(
                Json.decodeFromString(SMARTHealthCardVCFile.serializer(), jsonString)
            )
        }
    }
}
