/*
 * Parses an error body whose message field holds one structured client error, using LENIENT_JSON.
 */
package org.dalnevio.commonpass.models

import kotlinx.serialization.Serializable

@Serializable
data class ClientRequestErrorMessage(
    val message: ClientRequestErrorResult
) {
    companion object {
        fun createFromJson(clientRequestString: String): ClientRequestErrorMessage {
            // Throws a serialization exception when the text doesn't match this shape.
            return LENIENT_JSON.decodeFromString(serializer(), clientRequestString)
        }
    }

}
