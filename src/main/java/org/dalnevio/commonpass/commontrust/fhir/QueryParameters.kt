package org.dalnevio.commonpass.commontrust.fhir

import org.dalnevio.commonpass.Date

/**
 * Only includePatientId defaults on; code, category and lastUpdated default to null, so they are
 * unset.
 */
public data class QueryParameters(
    /**
     * Whether to include the patient id. Defaults to true.
     */
    val includePatientId: Boolean = true,
    val codeParams: CodeQueryParameters? = null,
    val categoryParam: CategoryQueryParameters? = null,
    val lastUpdated: Date? = null
)
