/*
 * Performs one authorized GET for a FHIR resource type and returns the response body parsed as a
 * JSON object. It fetches an access token first, then builds a client for the gateway and a URL
 * from the gateway's base URI plus the resource type. Query parameters come from the flags and the
 * optional code and category filters.
 */
package org.dalnevio.commonpass.commontrust.fhir.service.hapi

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.utils.EmptyContent
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom

import kotlinx.serialization.json.JsonObject

import org.dalnevio.commonpass.commontrust.auth.AuthorizationTokenHolder
import org.dalnevio.commonpass.commontrust.fhir.QueryParameters
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

internal suspend fun fetchResourceJson(
    authorizationTokenHolder: AuthorizationTokenHolder,
    service: BaseHAPIFHIRService,
    dataSourceGateway: DataSourceGateway,
    resourceTypeString: String,
    queryParameters: QueryParameters
): JsonObject {
    val token = authorizationTokenHolder.freshAccessTokenForRequest()
    val client = service.createClient(dataSourceGateway)

    val url = service.buildUrl(
        dataSourceGateway.baseUri,
        listOf(resourceTypeString)
    )

    val request = HttpRequestBuilder().apply {
        method = HttpMethod.Get
        body = EmptyContent
        this.url.takeFrom(url)

        header(
            HttpHeaders.Authorization, BaseHAPIFHIRService.authorizationHeaderValue(token)
        )

        this.url {
            if (queryParameters.includePatientId) {
                parameter("patient", authorizationTokenHolder.patient)
            }

            // Added only when the service returns a name and value pair; this does not replace the
            // patient parameter above, so both can be sent.
            service.getPatientParamsIfNeeded(dataSourceGateway, authorizationTokenHolder)?.let { (name, value) ->
                parameter(name, value)
            }

            queryParameters.codeParams?.let {
                // All codes go into one comma-separated value, so codes a and b are sent as "a,b".
                parameter(it.parameterName, it.codes.joinToString(","))
            }

            queryParameters.categoryParam?.let {
                parameter(it.parameterName, it.category)
            }
        }

    }

    // The client is closed when the request finishes, whether it succeeds or throws.
    return client.use { it.request<JsonObject>(request) }
}
