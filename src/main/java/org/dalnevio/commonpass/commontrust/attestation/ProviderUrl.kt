/*
 * Sets the path to providers/<identifier> for the identifier passed at construction, ignoring the
 * second builder.
 */
package org.dalnevio.commonpass.commontrust.attestation

import io.ktor.http.URLBuilder

internal class ProviderUrl(private val identifier: String): (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, other: URLBuilder) {
        url.path("providers", identifier)
    }
}
