/*
 * Two-state enum that serializes to the same short code held in its value property.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApplicationState(
    val value: String
) {
    @SerialName("EN")
    ENABLED("EN"),

    @SerialName("DS")
    DISABLED("DS");

    companion object
}
