/*
 * Fields of an intent template, decoded from a JsonObject that has already been parsed.
 */
package org.dalnevio.commonpass.models.swagger.visitpass

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.dalnevio.commonpass.models.LENIENT_JSON

@Serializable
data class IntentTemplate(
    val id: String,
    @SerialName("invitation_code") val invitationCode: String? = null,
    val type: String,
    @SerialName("expecting_vaccination_record") val expectingVaccination: Boolean = false
) {
    companion object {
        /**
         * Uses LENIENT_JSON's settings; Intent calls this on its intent_template object.
         */
        fun fromJson(json: JsonObject): IntentTemplate = LENIENT_JSON.decodeFromJsonElement(serializer(), json)
    }
}
