/*
 * Deserialized response holding the attestation token, read from the JSON field "attest_jwt".
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CompleteAttestationResponse(
    @SerialName("attest_jwt") val attestationToken: String,
)
