/*
 * Models a preflight pass request decoded leniently from JSON, with its raw intent object parsed
 * into an IntentTemplate on construction. getPassType then picks a PassType from that template's
 * type and vaccination flag.
 */
package org.dalnevio.commonpass.models.swagger.visitpass.requests

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.dalnevio.commonpass.models.LENIENT_JSON
import org.dalnevio.commonpass.models.PassType
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.IntentTemplate

@Serializable
data class PreflightPassRequest (
    @SerialName("policy_id") val policyId: String,
    val intent: JsonObject,
    @SerialName("evidence") val evidenceList: List<Evidence> = emptyList(),
    @SerialName("invitation_code") val invitationCode: String
) {
    /**
     * Derived on each construction, decoding included, and left out of jsonString output.
     */
    @Transient
    val intentTemplate = IntentTemplate.fromJson(intent)

    val jsonString get() = Json.encodeToJsonElement(serializer(), this).toString()
    companion object {
        private const val INTENT_TYPE_FLIGHT = "FlightIntent"
        private const val INTENT_TYPE_GENERAL_HEALTH_PASS = "GeneralHealthPass"

        fun createFromJson(passRequestJsonString: String): PreflightPassRequest {
            return LENIENT_JSON.decodeFromString(serializer(), passRequestJsonString)
        }

        // Type matching is exact and case-sensitive: FlightIntent gives FLIGHT even when
        // vaccination is expected, while GeneralHealthPass gives VACCINE or TEST by
        // expectingVaccination.
        fun getPassType(request: PreflightPassRequest) = when (request.intentTemplate.type) {
            INTENT_TYPE_FLIGHT -> PassType.FLIGHT
            INTENT_TYPE_GENERAL_HEALTH_PASS -> if (request.intentTemplate.expectingVaccination) PassType.VACCINE else PassType.TEST
            // any other intent type falls back to the test pass
            else -> PassType.TEST
        }
    }
}
