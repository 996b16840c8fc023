/*
 * Defines a private lambda that returns the same fixed label string on every call.
 */
package org.dalnevio.commonpass.commontrust.fhir.service.hapi

private val DiagnosticReportLabel = { "fetchDiagnosticReport" }
