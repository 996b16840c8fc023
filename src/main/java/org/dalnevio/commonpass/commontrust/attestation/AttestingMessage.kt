/*
 * Zero-argument function object that returns a fixed status string on each call.
 */
package org.dalnevio.commonpass.commontrust.attestation

internal object AttestingMessage : () -> String {
    override fun invoke(): String = "Attesting"
}
