/*
 * A named intent that keeps its raw intent_template JSON and also holds that JSON decoded into an
 * IntentTemplate.
 */
package org.dalnevio.commonpass.models.swagger.visitpass

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

@Serializable
data class Intent(
    val description: String,
    @SerialName("intent_template") val intentTemplateJson: JsonObject,
    val name: String
) {
    /**
     * The template is decoded when the Intent is constructed, so a decoding failure makes building
     * the Intent throw.
     */
    @Transient val intentTemplate = IntentTemplate.fromJson(intentTemplateJson)
}
