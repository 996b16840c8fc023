/*
 * Deserializes a nonce response, mapping the JSON field "nonce_jwt" to nonceJWT.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FetchNonceResponse(
    @SerialName("nonce_jwt") val nonceJWT: String,
)
