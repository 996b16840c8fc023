package org.dalnevio.commonpass.commontrust.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.dalnevio.commonpass.currentTimeMillis
import org.dalnevio.commonpass.models.LENIENT_JSON
import org.dalnevio.commonpass.urlSafeBase64Decode

/**
 * The token endpoint's answer, stored as JSON between launches. The access token is a JWT whose
 * iat and exp claims give its lifetime.
 */
@Serializable
data class AuthorizationTokenResponse(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("refresh_token")
    val refreshToken: String? = null,
    val patient: String,
    val scope: String
) {
    /**
     * True once the access token's exp has passed, or when its lifetime cannot be read.
     */
    fun needsTokenRefresh(): Boolean {
        val lifespan = try {
            LENIENT_JSON.decodeFromString(
                JWTLifespanPayload.serializer(),
                accessToken.split(".")[1].urlSafeBase64Decode()
            )
        } catch (e: Exception) {
            return true
        }
        return currentTimeMillis() / 1000 >= lifespan.expirationInSeconds
    }

    fun hasRefreshToken(): Boolean = !refreshToken.isNullOrEmpty()
}
