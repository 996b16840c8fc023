/*
 * Models a policy decoded leniently from JSON and encodable back to a JSON string, with its
 * vaccine expectation read off the intent template.
 */
package org.dalnevio.commonpass.models.swagger.visitpass

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import org.dalnevio.commonpass.models.LENIENT_JSON

@Serializable
data class Policy (
    val intent: Intent,
    @SerialName("policy_id") val policyId: String,
) {
    /**
     * Excluded from serialized output and recomputed from intent whenever a Policy is built,
     * decoding included.
     */
    @Transient
    val vaccineExpected = intent.intentTemplate.expectingVaccination

    val jsonString get() = Json.encodeToJsonElement(serializer(), this).toString()

    companion object {
        fun createFromJson(policyJsonString: String): Policy {
            return LENIENT_JSON.decodeFromString(serializer(), policyJsonString)
        }
    }
}
