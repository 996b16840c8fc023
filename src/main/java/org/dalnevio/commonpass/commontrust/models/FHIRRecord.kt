package org.dalnevio.commonpass.commontrust.models

import kotlinx.serialization.json.JsonObject

/**
 * Sealed, so a when over a record covers exactly these three shapes without an else branch.
 */
sealed class FHIRRecord {
    /**
     * This is a diagnostic report that is self-contained (i.e. has results broken out
     * as JsonObject)
     */
    class DiagnosticReport(
        val report: JsonObject
    ) : FHIRRecord()

    /**
     * This is a list of observations that were part of the specified bundle
     */
    class ObservationList(
        val observationList: List<JsonObject>
    ) : FHIRRecord()

    /**
     * In this case we have a diagnostic report with its own contained observations
     */
    class CompoundRecord(
        val report: JsonObject,
        val observationList: List<JsonObject>
    ) : FHIRRecord()
}
