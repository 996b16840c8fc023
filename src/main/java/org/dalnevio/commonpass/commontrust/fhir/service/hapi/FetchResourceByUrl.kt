/*
 * Fetches a FHIR resource as JSON from a given URL: it gets an access token from the holder,
 * builds a client for the gateway and sends one authorized GET request.
 */
package org.dalnevio.commonpass.commontrust.fhir.service.hapi

import io.ktor.client.request.get
import io.ktor.client.request.header
import kotlinx.serialization.json.JsonObject
import org.dalnevio.commonpass.commontrust.auth.AuthorizationTokenHolder
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

internal suspend fun fetchResourceByUrl(
    authorizationTokenHolder: AuthorizationTokenHolder,
    service: BaseHAPIFHIRService,
    dataSourceGateway: DataSourceGateway,
    bundleUrl: String
): JsonObject {
    val accessToken = authorizationTokenHolder.freshAccessTokenForRequest()
    val fhirClient = service.createClient(dataSourceGateway)

    // use closes the client once the request finishes or throws, so each call opens and releases
    // its own client.
    return fhirClient.use { it.get<JsonObject>(urlString = bundleUrl) {
        header("Authorization", BaseHAPIFHIRService.authorizationHeaderValue(accessToken))
    } }
}
