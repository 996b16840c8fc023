/*
 * Groups health records with a Requirement and serializes the bundle to JSON text.
 */
package org.dalnevio.commonpass.models.swagger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class HealthRecordSummary(
    @SerialName("health_records")
    val healthRecords: List<HealthRecord>,
    val requirement: Requirement,
) {
    val jsonString: String get() {
        // Rebuilt on every read, using default Json settings and the SerialName keys.
        return Json.encodeToJsonElement(serializer(), this).toString()
    }
}
