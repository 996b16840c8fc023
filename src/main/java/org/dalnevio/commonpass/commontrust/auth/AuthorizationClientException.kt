/*
 * Defines the fixed failures of the authorization flow as singleton objects, each with a preset
 * message, so callers can match them exhaustively.
 */
package org.dalnevio.commonpass.commontrust.auth

sealed class AuthorizationClientException(message: String) : Exception(message) {
    object StateNotGenerated : AuthorizationClientException("State could not be generated")
    object CodeVerifierNotGenerated : AuthorizationClientException("CodeVerifier could not be generated")
    object InvalidState : AuthorizationClientException("State value in redirect uri is not the expected value")
    object MissingCode : AuthorizationClientException("Code is missing from redirect uri")
    object TokenExchangeFailed : AuthorizationClientException("An error occurred during the token exchange")
    /**
     * Thrown by AuthorizationTokenHolder when the stored response needs a refresh but has no
     * refresh token.
     */
    object RefreshTokenMissing : AuthorizationClientException("Access token has expired and refreshToken isn't supplied. Re-authorization required")
    /**
     * AuthorizationTokenHolder throws this in place of any exception from the refresh call, so the
     * original cause is only logged.
     */
    object TokenRefreshFailed : AuthorizationClientException("An error occurred during token refresh. Does this site supports token refresh?")
}
