/*
 * Wraps a credential JSON object as a VerifiableCredential whose verification payload, rebuilt on
 * each read, serializes that object back to a JSON string.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.opencerta

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.VerificationRequestPayload

class OpenCertaVerifiableCredential(
    private val vcJson: JsonObject,
) : VerifiableCredential {
    override val flavor: String = "OpenCerta"

    /**
     * A getter, so each read wraps the same JSON object in a new Payload.
     */
    override val verificationRequestPayload: VerificationRequestPayload get() = Payload(vcJson)

    @Serializable
    data class Payload(
        val vc: JsonObject
    ) : VerificationRequestPayload {
        override fun toJSON(): String {
            val format = Json { }
            return format.encodeToString(vc)
        }
    }
}
