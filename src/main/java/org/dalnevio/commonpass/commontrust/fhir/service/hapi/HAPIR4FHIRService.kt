/*
 * A HAPI FHIR service for R4 that accepts a gateway only when its type is in the given list.
 */
package org.dalnevio.commonpass.commontrust.fhir.service.hapi

import co.touchlab.kermit.Kermit
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

internal class HAPIR4FHIRService(private val supportedDataSourceGatewayTypes: List<String>, log: Kermit) : BaseHAPIFHIRService(log) {
    override fun supportsDataSourceGateway(dataSourceGateway: DataSourceGateway): Boolean {
        // Strings must be equal to match, and an empty list rejects every gateway.
        return supportedDataSourceGatewayTypes.contains(dataSourceGateway.gatewayType)
    }
}
