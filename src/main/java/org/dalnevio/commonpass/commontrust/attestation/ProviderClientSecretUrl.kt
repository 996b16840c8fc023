/*
 * Sets the path to providers/<identifier>/client_secret, using the identifier given at
 * construction; the second builder is ignored.
 */
package org.dalnevio.commonpass.commontrust.attestation

import io.ktor.http.URLBuilder

internal class ProviderClientSecretUrl(private val identifier: String) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, other: URLBuilder) {
        url.path("providers", identifier, "client_secret")
    }
}
