/*
 * Bundles the gateway, user alias and both endpoint URLs for one authorization; the URLs can be
 * reassigned after construction.
 */
package org.dalnevio.commonpass.commontrust.auth

import io.ktor.http.Url
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

// Wraps single access token request.
data class AuthorizationRequest(
    val dataSourceGateway: DataSourceGateway,
    val userAlias: String,
    var authorizationUrl: Url,
    var tokenUrl: Url,
) {
    /**
     * Re-renders the current Url on every read.
     */
    @Suppress("unused")
    val authorizationUrlString: String get() = authorizationUrl.toString()
}
