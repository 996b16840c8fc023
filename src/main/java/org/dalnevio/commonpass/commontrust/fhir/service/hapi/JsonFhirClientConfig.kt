package org.dalnevio.commonpass.commontrust.fhir.service.hapi

import io.ktor.client.HttpClientConfig
import io.ktor.client.features.json.JsonFeature
import io.ktor.http.ContentType

/**
 * Configures clients to install JSON handling that accepts both plain JSON and the FHIR JSON
 * content type.
 */
private val JsonFhirClientConfig: HttpClientConfig<*>.() -> Unit = {
    install(JsonFeature) {
        accept(ContentType.Application.Json, ContentType("application", "json+fhir"))
    }
}
