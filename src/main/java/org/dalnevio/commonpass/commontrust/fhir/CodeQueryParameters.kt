/*
 * Groups a query parameter name with a coding system and the codes under it.
 */
package org.dalnevio.commonpass.commontrust.fhir

public data class CodeQueryParameters(
    val parameterName: String,
    val codingSystem: String,
    val codes: List<String>,
)
