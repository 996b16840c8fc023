/*
 * Sets the URL builder's path to api/v1/attestation/nonce; the second builder argument is ignored.
 */
package org.dalnevio.commonpass.commontrust.attestation

import io.ktor.http.URLBuilder

internal object NonceUrl : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, other: URLBuilder) {
        url.path("api", "v1", "attestation", "nonce")
    }
}
