/*
 * Picks the first injected FHIR service that accepts a given data source gateway.
 */
package org.dalnevio.commonpass.commontrust.fhir.service

import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

class DefaultFHIRServiceFactory(
    private val fhirServices: List<FHIRService>
): FHIRServiceFactory {
    override fun getFHIRService(dataSourceGateway: DataSourceGateway): FHIRService =
        fhirServices.firstOrNull { it.supportsDataSourceGateway(dataSourceGateway) }
            ?: throw FHIRServiceException.DataSourceGatewayNotSupported("Not supported")
}
