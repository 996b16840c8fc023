package org.dalnevio.commonpass.commontrust.fhir

import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

/**
 * Abstracts fetching the OAuth urls of a data source gateway.
 */
public interface DataSourceGatewayConfigurationDataSource {
    /**
     * Gets the oauth urls for the given data source gateway.
     */
    public suspend fun getOAuthUrls(dataSourceGateway: DataSourceGateway): DataSourceGatewayOAuthUrls
}
