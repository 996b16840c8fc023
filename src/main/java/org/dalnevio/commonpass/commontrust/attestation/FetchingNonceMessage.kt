/*
 * Zero-argument function object that returns a fixed nonce-fetch status string.
 */
package org.dalnevio.commonpass.commontrust.attestation

internal object FetchingNonceMessage : () -> String {
    override fun invoke(): String = "Fetching nonce for attestation"
}
