/*
 * Serializable action kinds, each carrying its own string form.
 */
package org.dalnevio.commonpass.models.swagger.visitpass

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ActionType(val value: String) {
    /**
     * SerialName encodes this entry as the same string as value.
     */
    @SerialName("flight") FLIGHT("flight");
}
