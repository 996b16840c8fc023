/*
 * Request body serialized with kotlinx.serialization, pairing a nonce JWT with an app attestation
 * JWT under snake_case JSON keys.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CompleteAttestationRequest(
    @SerialName("nonce_jwt") val nonceJWT: String,
    @SerialName("app_attestation_jwt") val appAttestationJWT: String,
)
