/*
 * Exposes a SMART Health Card JWT as a verifiable credential with the SMARTHealthCard flavor, and
 * its verification request payload carries that JWT.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.SMARTHealthCard

import kotlinx.serialization.Serializable

import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.VerificationRequestPayload

internal class SMARTHealthCardVerifiableCredential(private val jwt: String) : VerifiableCredential {
    override val flavor: String = "SMARTHealthCard"

    /**
     * The getter creates a new Payload on each access, wrapping the same jwt.
     */
    override val verificationRequestPayload: VerificationRequestPayload get() = Payload(jwt)

    @Serializable
    internal data class Payload(
        val vc_jwt: String
    ) : VerificationRequestPayload {
        // Returns the raw JWT string itself rather than a JSON object built from the vc_jwt field.
        override fun toJSON(): String = vc_jwt
    }
}
