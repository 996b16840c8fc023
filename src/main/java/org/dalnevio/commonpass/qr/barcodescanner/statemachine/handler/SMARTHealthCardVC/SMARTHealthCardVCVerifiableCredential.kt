/*
 * Exposes a parsed SMART Health Card file as a VerifiableCredential with the SMARTHealthCard
 * flavor.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.SMARTHealthCardVC

import kotlinx.serialization.Serializable
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.VerificationRequestPayload

class SMARTHealthCardVCVerifiableCredential(
    private val payload: SMARTHealthCardVCFile
): VerifiableCredential {
    @Serializable
    data class Payload(
        val verifiedCredential: String
    ): VerificationRequestPayload {
        /**
         * Returns the credential string itself, with no added JSON quoting or wrapping.
         */
        override fun toJSON(): String {
            return verifiedCredential
        }
    }

    override val flavor: String = "SMARTHealthCard"
    /**
     * A new Payload is built on each read, and it sends only the first credential string; an empty
     * list yields "".
     */
    override val verificationRequestPayload: VerificationRequestPayload
        get() = Payload(payload.verifiableCredential.firstOrNull() ?: "")
}
