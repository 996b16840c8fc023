/*
 * Holds one client request error with a code, a message and a description, read from the
 * snake_case JSON keys error_message and error_description; it can encode itself back to JSON, and
 * a list can be parsed from a JSON array.
 */
package org.dalnevio.commonpass.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
data class ClientRequestErrorResult(
    val code: String,
    @SerialName("error_message")
    val errorMessage: String,
    @SerialName("error_description")
    val errorDescription: String
) {
    /**
     * Encodes with the default Json instance rather than LENIENT_JSON, keeping the serial names in
     * the output.
     */
    val jsonString: String
        get() = Json.encodeToJsonElement(ClientRequestErrorResult.serializer(), this).toString()

    companion object {
        fun createListFromJson(clientRequestString: String): List<ClientRequestErrorResult> {
            // Expects a top-level JSON array, so a lone object fails to decode.
            return LENIENT_JSON.decodeFromString(ListSerializer(serializer()), clientRequestString)
        }
    }

}
