/*
 * Maps a data source gateway to the FHIR service that handles it.
 */
package org.dalnevio.commonpass.commontrust.fhir.service

import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

interface FHIRServiceFactory {
    fun getFHIRService(dataSourceGateway: DataSourceGateway): FHIRService
}
