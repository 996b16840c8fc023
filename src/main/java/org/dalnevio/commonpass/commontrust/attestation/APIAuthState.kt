/*
 * Holds an access token and a refresh token, serialized under the JSON keys access_token and
 * refresh_token.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class APIAuthState(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String
)
