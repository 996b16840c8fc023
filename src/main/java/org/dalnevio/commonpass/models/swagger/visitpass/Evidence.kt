/*
 * Holds one visit-pass evidence record, which kotlinx.serialization maps to snake_case JSON keys,
 * and picks the latest record from a list by parsing each timestamp as an offset date-time. The
 * companion method forwards to the top-level function, so both give the same result.
 */
package org.dalnevio.commonpass.models.swagger.visitpass

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.dalnevio.commonpass.models.swagger.SupportingFacts

@Serializable
data class Evidence(
    val type: String,
    @SerialName("test_type")
    val testType: String? = null,
    @SerialName("source_id")
    val sourceId: String? = null,
    val timestamp: String,
    val id: String,
    val value: String? = null,
    @SerialName("supporting_facts")
    val supportingFacts: List<SupportingFacts> = emptyList(),
    @SerialName("smart_health_card")
    val smartHealthCard: String? = null,
    @SerialName("lab_id")
    val labIdentifier: String? = null,
    @SerialName("vaccine_lot_id")
    val vaccineLot: String? = null,
    @SerialName("vaccine_code")
    val vaccineCode: String? = null
) {
    /**
     * With the default Json configuration, properties still at their defaults, such as null
     * optionals or an empty fact list, are left out of the output.
     */
    fun getJsonString() = Json.encodeToJsonElement(this).toString()
    companion object {
        // Delegates to the file-level function; a plain call would resolve to this member.
        fun findMostRecentEvidence(evidenceList: List<Evidence>): Evidence {
            return org.dalnevio.commonpass.models.swagger.visitpass.findMostRecentEvidence(evidenceList)
        }
    }
}

fun findMostRecentEvidence(evidenceList: List<Evidence>): Evidence {
    // Each timestamp needs an offset, or parsing throws; instants are compared, so 10:00+01:00 is
    // older than 09:30Z.
    val comparator = Comparator<Evidence> { a, b -> OffsetDateTime.parse(a.timestamp, DateTimeFormatter.ISO_DATE_TIME).compareTo(OffsetDateTime.parse(b.timestamp, DateTimeFormatter.ISO_DATE_TIME)) }

    // An empty list throws NoSuchElementException; among equal timestamps the first in the list
    // wins.
    return Collections.max(evidenceList, comparator)
}
