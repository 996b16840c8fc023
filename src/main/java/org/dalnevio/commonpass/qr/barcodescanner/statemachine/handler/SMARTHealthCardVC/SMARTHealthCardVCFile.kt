/*
 * Models the JSON file form of a SMART Health Card, an object whose verifiableCredential field is
 * a list of strings. canParse checks text by attempting a full decode.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.SMARTHealthCardVC

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
data class SMARTHealthCardVCFile(
    val verifiableCredential: List<String>
) {
    companion object {
        fun canParse(jsonString: String): Boolean {
            try {
                this.createFromJson(jsonString)
            } catch (e: SerializationException) {
                // Only a SerializationException yields false; any other exception thrown while
                // decoding reaches the caller.
                return false
            }
            return true
        }

        fun createFromJson(jsonString: String): SMARTHealthCardVCFile {
            return Json.decodeFromString(serializer(), jsonString)
        }

        /**
         * Decodes into a generic JsonObject, so the verifiableCredential field is not required
         * here.
         */
        fun createJsonObject(jsonString: String): JsonObject {
            return Json.decodeFromString(JsonObject.serializer(), jsonString)
        }
    }
}
