package org.dalnevio.commonpass.commontrust.fhir

import io.ktor.http.Url

/**
 * Denotes the oauth configuration of a data source gateway.
 *
 * @property providerIdentifier an identifier obtained from the Data Source Gateway.
 * @property authorizeUrl The url to which the web authenticator should redirect to in order to obtain the authorization code
 * @property tokenUrl The token url of the gateway.
 */
public data class DataSourceGatewayOAuthUrls(
    val providerIdentifier: String,
    val authorizeUrl: Url,
    val tokenUrl: Url
)
