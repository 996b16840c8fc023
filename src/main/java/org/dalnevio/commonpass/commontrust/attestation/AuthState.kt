/*
 * Holds one attestation token, serialized under the JSON key attestation_token.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthState (
    @SerialName("attestation_token") val attestationToken : String
)
