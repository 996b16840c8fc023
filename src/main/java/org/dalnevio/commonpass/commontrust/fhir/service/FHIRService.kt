/*
 * Declares what one FHIR backend offers for a data source gateway: OAuth URL lookup,
 * health-resource and patient fetches, and a support check that the factory uses to choose among
 * services.
 */
package org.dalnevio.commonpass.commontrust.fhir.service

import kotlinx.serialization.json.JsonObject
import org.dalnevio.commonpass.commontrust.auth.AuthorizationTokenHolder
import org.dalnevio.commonpass.commontrust.fhir.DataSourceGatewayOAuthUrls
import org.dalnevio.commonpass.commontrust.fhir.QueryParameters
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway
import org.dalnevio.commonpass.commontrust.models.FHIRRecord

interface FHIRService {
    suspend fun getOAuthUrls(dataSourceGateway: DataSourceGateway): DataSourceGatewayOAuthUrls
    suspend fun fetchHealthResources(dataSourceGateway: DataSourceGateway, authorizationTokenHolder: AuthorizationTokenHolder, queryParameters: QueryParameters): FHIRRecord
    suspend fun fetchPatientResource(dataSourceGateway: DataSourceGateway, authorizationTokenHolder: AuthorizationTokenHolder): JsonObject
    /**
     * Not suspending, so the factory can call it inside its plain list search.
     */
    fun supportsDataSourceGateway(dataSourceGateway: DataSourceGateway): Boolean
}
