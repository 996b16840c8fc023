/*
 * Default-request block that marks the body as JSON, adds a User-Agent built from the client's app
 * info, and points the URL at the attestation service's protocol and host.
 */
package org.dalnevio.commonpass.commontrust.attestation

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class DefaultRequestConfigurer(private val client: AppAttestationServiceClient) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.apply {
            contentType(ContentType.Application.Json)
            header("User-Agent", AppAttestationServiceClient.createUserAgentString(client.attestationAppInfo))
            url(ServiceUrlSetter(client))
        }
    }
}
