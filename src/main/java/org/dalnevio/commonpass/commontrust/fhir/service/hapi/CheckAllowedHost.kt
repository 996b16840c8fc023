/*
 * Rejects an outgoing Ktor request unless its URL host appears in the given set; an empty set
 * rejects every request by throwing.
 */
package org.dalnevio.commonpass.commontrust.fhir.service.hapi

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Any, HttpRequestBuilder>.checkAllowedHost(
    @Suppress("UNUSED_PARAMETER") unused: Any,
    allowedHosts: Set<String>,
) {
    val host = context.url.host
    if (host !in allowedHosts) {
        throw Exception("$host not found in the list of allowed hosts")
    }
}
