/*
 * Pairs a query parameter name with one category value to filter on.
 */
package org.dalnevio.commonpass.commontrust.fhir

public data class CategoryQueryParameters(
    val parameterName: String,
    val category: String
)
