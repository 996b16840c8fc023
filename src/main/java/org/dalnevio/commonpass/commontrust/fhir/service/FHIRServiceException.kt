/*
 * Errors from FHIR services; sealed, so a when over them can cover both kinds.
 */
package org.dalnevio.commonpass.commontrust.fhir.service

sealed class FHIRServiceException(message: String?): Exception(message) {
    class DataSourceGatewayNotSupported(message: String?): FHIRServiceException(message)
    class CapabilityStatement(message: String, val e: Throwable?): FHIRServiceException(message)
}
