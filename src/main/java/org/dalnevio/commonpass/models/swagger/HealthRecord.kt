/*
 * Models one health record as serializable data, leaving patient, observation and report content
 * as raw JSON objects.
 */
package org.dalnevio.commonpass.models.swagger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Missing observations or diagnostic_reports keys decode to null.
 */
@Serializable
data class HealthRecord(
    val id: String,
    @SerialName("lab_id")
    val labId: String,
    @SerialName("patient_record")
    val patientRecord: JsonObject,
    val observations: List<JsonObject>? = null,
    @SerialName("diagnostic_reports")
    val diagnosticReport: JsonObject? = null,
)
