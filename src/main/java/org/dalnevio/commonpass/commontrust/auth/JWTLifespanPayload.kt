/*
 * Holds a token's issue and expiry times in seconds, serialized under the "iat" and "exp" keys.
 */
package org.dalnevio.commonpass.commontrust.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class JWTLifespanPayload(
    @SerialName("iat")
    val issuedAtInSeconds: Long,
    @SerialName("exp")
    val expirationInSeconds: Long
)
