/*
 * Reads FHIR bundle and report JSON: the paging link, entries, contained resources and observation
 * references. Missing or mistyped fields mostly yield null or false instead of throwing.
 */
package org.dalnevio.commonpass.commontrust.models

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun JsonObject.getNextBundleUrl(): String? {
    val links = this["link"] as? JsonArray
    // Takes the first link whose relation is "next"; returns null if there are no links, no match,
    // or no primitive url.
    val nextUrlContainer = links?.firstOrNull {
        ((it as? JsonObject)?.get("relation") as? JsonPrimitive)?.content == "next"
    } ?: return null
    val nextUrl = ((nextUrlContainer as? JsonObject)?.get("url") as? JsonPrimitive) ?: return null
    return nextUrl.content
}

fun JsonObject.getBundleEntries(): JsonArray? {
    return this["entry"] as? JsonArray
}

fun JsonObject.hasContainedObservations(): Boolean {
    // True for any contained array, even an empty one.
    return this["contained"] is JsonArray
}
fun JsonObject.getObservationReferences(): List<String>? {
    val entry = this["entry"] as? JsonArray ?: return null
    // Keeps entry order, then result order, including duplicates; if no entry has results, the
    // list is empty rather than null.
    val results = mutableListOf<String>()
    entry.forEach {
        // An entry whose resource is not a report with a result array is skipped. The reference
        // cast below throws when a result is shaped differently.
        val diagReport = (it as? JsonObject)?.get("resource") as? JsonObject
        val observations = diagReport?.get("result") as? JsonArray ?: return@forEach
        observations.forEach { observationRef ->
            val ref = (observationRef as JsonObject)["reference"] as JsonPrimitive
            results += ref.content
        }
    }

    return results
}
