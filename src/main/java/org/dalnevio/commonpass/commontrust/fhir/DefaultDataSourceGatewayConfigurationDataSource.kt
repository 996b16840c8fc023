/*
 * Resolves a gateway's OAuth urls by asking the factory for the FHIR service that fits that
 * gateway, then handing the same gateway to that service's own lookup.
 */
package org.dalnevio.commonpass.commontrust.fhir

import org.dalnevio.commonpass.commontrust.fhir.service.FHIRServiceFactory
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

public class DefaultDataSourceGatewayConfigurationDataSource(
    val fhirServiceFactory: FHIRServiceFactory
): DataSourceGatewayConfigurationDataSource {

    override suspend fun getOAuthUrls(dataSourceGateway: DataSourceGateway): DataSourceGatewayOAuthUrls {
        return fhirServiceFactory.getFHIRService(dataSourceGateway).getOAuthUrls(dataSourceGateway)
    }
}
