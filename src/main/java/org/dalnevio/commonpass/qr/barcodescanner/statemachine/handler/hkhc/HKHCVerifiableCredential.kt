/*
 * Exposes HKHC text as an HKHealthCert credential whose verification payload serializes to JSON.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.hkhc

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.VerificationRequestPayload

internal class HKHCVerifiableCredential(private val vc: String) : VerifiableCredential {
    override val flavor: String = "HKHealthCert"
    override val verificationRequestPayload: VerificationRequestPayload
        get() = Payload(vc)

    @Serializable
    data class Payload(val vc: String): VerificationRequestPayload {
        override fun toJSON(): String {
            // kotlinx.serialization gives an object with one vc field, such as
            // {"vc":"HKSARG|..."}.
            return Json.encodeToString(this)
        }
    }
}
