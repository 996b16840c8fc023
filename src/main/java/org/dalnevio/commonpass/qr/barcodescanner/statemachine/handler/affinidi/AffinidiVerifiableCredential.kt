/*
 * Exposes a scanned URL as a credential whose verification payload is just that URL.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.affinidi

import kotlinx.serialization.Serializable
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.VerificationRequestPayload

internal class AffinidiVerifiableCredential(private val url: String) : VerifiableCredential {
    override val flavor: String = "Affinidi"
    override val verificationRequestPayload: VerificationRequestPayload
        get() = Payload(url)

    @Serializable
    data class Payload(val vc_url: String): VerificationRequestPayload {
        override fun toJSON(): String {
            // Returns the bare URL rather than a JSON encoding of the vc_url field.
            return vc_url
        }
    }
}
