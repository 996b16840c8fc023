/*
 * A HAPI FHIR service that handles only the gateway types it was configured with.
 */
package org.dalnevio.commonpass.commontrust.fhir.service.hapi

import co.touchlab.kermit.Kermit
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

internal class HAPIDSTU2FHIRService(private val supportedDataSourceGatewayTypes: List<String>, log: Kermit) : BaseHAPIFHIRService(log) {
    override fun supportsDataSourceGateway(dataSourceGateway: DataSourceGateway): Boolean {
        // The match on gatewayType is exact and case-sensitive, and an empty list supports no
        // gateway.
        return supportedDataSourceGatewayTypes.contains(dataSourceGateway.gatewayType)
    }

}
