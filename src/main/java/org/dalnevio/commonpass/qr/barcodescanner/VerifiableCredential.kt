/*
 * Exposes a credential's flavor and the payload for its verification request.
 */
package org.dalnevio.commonpass.qr.barcodescanner

interface VerifiableCredential {
    val flavor: String
    val verificationRequestPayload: VerificationRequestPayload
}
