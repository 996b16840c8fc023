/*
 * Keeps the current token response for one authorization and hands out an access token, refreshing
 * it first when needed. freshAccessTokenForRequest serializes callers with a mutex and delegates
 * the check to the internal method. It then stores any changed response and reports either the new
 * response or the failure through onAuthStateUpdated. The refresh itself and the client secret
 * lookup are injected functions, and the secret is fetched only for gateways that are not public
 * clients.
 */
package org.dalnevio.commonpass.commontrust.auth

import co.touchlab.kermit.Kermit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.dalnevio.commonpass.commontrust.models.DataProviderClientSecret
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

// Holds tokens and requests, handles access token request and refresh
class AuthorizationTokenHolder(
    private var authorizationRequest: AuthorizationRequest,
    private var authorizationTokenResponse: AuthorizationTokenResponse,
    private var refreshToken: suspend (
        AuthorizationRequest,
        AuthorizationTokenResponse,
        DataProviderClientSecret?
    ) -> AuthorizationTokenResponse,
    private val getClientSecret: suspend (DataSourceGateway) -> DataProviderClientSecret,
    private val onAuthStateUpdated: (suspend (
        AuthorizationTokenResponse?,
        Exception?
    ) -> Unit)?,
    private val log: Kermit,
) {
    /**
     * Guards authorizationTokenResponse so that concurrent callers wait for one check or refresh,
     * rather than each refreshing with the same stored token.
     */
    private val authStateMutex = Mutex()

    val patient: String get() = authorizationTokenResponse.patient
    val scope: String get() = authorizationTokenResponse.scope

    suspend fun freshAccessTokenForRequest(): String {
        authStateMutex.withLock {
            try {
                freshAccessTokenForRequestInternal().let { updated ->
                    if (updated != authorizationTokenResponse) {
                        log.d { "Token updated" }
                        authorizationTokenResponse = updated
                        // The callback runs while the mutex is still held, and Mutex is not
                        // reentrant, so the callback must not call back into this holder.
                        onAuthStateUpdated?.invoke(updated, null)
                    }
                }
                return authorizationTokenResponse.accessToken
            } catch (e: Exception) {
                // Failures are reported with a null response and then rethrown unchanged.
                onAuthStateUpdated?.invoke(null, e)
                throw e
            }
        }
    }

    private suspend fun freshAccessTokenForRequestInternal(): AuthorizationTokenResponse {
        if (!authorizationTokenResponse.needsTokenRefresh()) {
            return authorizationTokenResponse
        } else if (!authorizationTokenResponse.hasRefreshToken()) {
            throw AuthorizationClientException.RefreshTokenMissing
        } else {
            log.d { "Token needs a refresh" }
        }
        val clientSecret =
            if (authorizationRequest.dataSourceGateway.isPublicClient) null
            else getClientSecret(authorizationRequest.dataSourceGateway)
        try {
            return refreshToken(authorizationRequest, authorizationTokenResponse, clientSecret)
        } catch (e: Exception) {
            log.d(e) { "Error refreshing token: $e" }
            // Callers always get TokenRefreshFailed here, whatever the underlying error was.
            throw AuthorizationClientException.TokenRefreshFailed
        }
    }
}
