/*
 * Holds the outcome of an evidence check, which is either for vaccination or for testing, and
 * converts it to and from JSON. The message and description use the error_message and
 * error_description keys.
 */
package org.dalnevio.commonpass.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence

@Serializable
data class EvidenceResultData (
    val forVax: Boolean,
    @SerialName("error_message")
    val resultMessage: String,
    @SerialName("error_description")
    val resultDescription: String,
    val evidence: List<Evidence> = emptyList(),
    val errorCode: String?
) {

    /**
     * The default Json instance leaves out values equal to their defaults, so an empty evidence
     * list is absent from the string.
     */
    val jsonString: String get() {
        return Json.encodeToJsonElement(this).toString()
    }



    companion object {
        /**
         * Parses out an error response message and returns an [EvidenceResultData] object.
         */
        fun parseEvidenceResultData(errorMessageJson: String): EvidenceResultData {
            // Any decoding failure propagates to the caller.
            val data = LENIENT_JSON.decodeFromString<EvidenceResultData>(errorMessageJson)
            // line separators in the description are shown as plain spaces
            return data.copy(
                resultDescription = data.resultDescription
                    .replace('\u2028', ' ')
            )
        }
    }
}
