/*
 * Copies only the protocol and host from the client's attestationServiceUrl onto the request URL;
 * the port and path are left unchanged.
 */
package org.dalnevio.commonpass.commontrust.attestation

import io.ktor.http.URLBuilder

internal class ServiceUrlSetter(private val client: AppAttestationServiceClient) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, other: URLBuilder) {
        url.protocol = client.attestationServiceUrl.protocol
        url.host = client.attestationServiceUrl.host
    }
}
