/*
 * One page of observations with its next-page URL, which may be null.
 */
package org.dalnevio.commonpass.commontrust.models

data class FHIRPageResponse(
    val record: FHIRRecord.ObservationList,
    val nextPageUrl: String?
)
