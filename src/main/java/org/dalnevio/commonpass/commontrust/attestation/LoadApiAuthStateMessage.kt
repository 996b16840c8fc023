/*
 * Zero-argument function object that returns the fixed string loadAPIAuthState on each call.
 */
package org.dalnevio.commonpass.commontrust.attestation

internal object LoadApiAuthStateMessage : () -> String {
    override fun invoke(): String = "loadAPIAuthState"
}
