/*
 * Models a lab record whose JSON keys differ from its property names, and adds whole-list JSON
 * conversion and a CH_DIRECT filter.
 */
package org.dalnevio.commonpass.commontrust.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.dalnevio.commonpass.models.LENIENT_JSON

@Serializable
data class Lab (
    @SerialName("id") val identifier: String,
    val name: String,
    val location: String? = null,
    val phone: String? = null,
    @SerialName("source_id") val sourceId: String,
    @SerialName("loinc_codes") val loincCodes: List<String>,
    val datasources: List<DataSourceIdentifier>
) {
    companion object {
        /**
         * Decoding uses the shared LENIENT_JSON settings, while encoding below uses the default
         * Json.
         */
        fun createListFromJson(labsJsonString: String): List<Lab> = LENIENT_JSON.decodeFromString(
            ListSerializer(serializer()), labsJsonString)

        fun jsonStringFromList(labs: List<Lab>): String = Json.encodeToString(
            ListSerializer(serializer()), labs)
    }
}

/**
 * Keeps a lab if at least one of its data sources is CH_DIRECT, so a lab with an empty datasources
 * list is dropped.
 */
fun List<Lab>.filterDirectLabs(): List<Lab> = this.filter { lab ->
    lab.datasources.any { it.type == DataSourceType.CH_DIRECT }}
