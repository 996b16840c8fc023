package org.dalnevio.commonpass.commontrust.auth

import co.touchlab.kermit.Kermit
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.encodeURLParameter
import io.ktor.http.takeFrom
import kotlinx.serialization.json.Json
import org.dalnevio.commonpass.createStandardClient
import org.dalnevio.commonpass.generateUrlSafeRandomString
import org.dalnevio.commonpass.sha256
import org.dalnevio.commonpass.base64Encode
import org.dalnevio.commonpass.commontrust.attestation.AppAttestationServiceClient
import org.dalnevio.commonpass.commontrust.fhir.DataSourceGatewayConfigurationDataSource
import org.dalnevio.commonpass.commontrust.keyvaluestore.KeyValueStore
import org.dalnevio.commonpass.commontrust.models.DataProviderClientSecret
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway

/**
 * Client that performs an OAuth2 Authorization Flow with a DataSourceGateway.
 * @param callbackUri The URI that the provider should redirect to upon completion of the
 * OAuth2 flow.
 */
class CommonTrustAuthorizationClient(
    private val callbackUri: Url, private val appAttestationServiceClient: AppAttestationServiceClient, private val dataSourceGatewayConfigurationDataSource: DataSourceGatewayConfigurationDataSource, private val authStateStorage: KeyValueStore?, private val log: Kermit
) {

    private var authorizationRequest: AuthorizationRequest? = null
    private var codeVerifier: String? = null

    private val httpClient = createStandardClient()

    /**
     * Generates an authorization request, giving us the URI where the user should be directed to
     * begin the auth flow (including any necessary parameters).
     * @return An [AuthorizationRequest].
     */
    suspend fun startAuthorization(dataSourceGateway: DataSourceGateway, userAlias: String): AuthorizationRequest {
        val request = createAuthorizationRequest(dataSourceGateway, userAlias)
        // Kept so processAuthorizationRedirectUri can match the returned state. Starting again
        // replaces it, so a redirect from an earlier start fails the state check.
        authorizationRequest = request
        return request
    }

    private suspend fun createAuthorizationRequest(
        dataSourceGateway: DataSourceGateway,
        userAlias: String
    ): AuthorizationRequest {
        val urls = dataSourceGatewayConfigurationDataSource.getOAuthUrls(
            dataSourceGateway
        )
        val processedUrl = appendAuthorizationUrlParameters(
            urls.authorizeUrl,
            dataSourceGateway
        )
        return AuthorizationRequest(
            dataSourceGateway,
            userAlias,
            processedUrl,
            urls.tokenUrl
        )
    }

    private fun appendAuthorizationUrlParameters(
        authorizationUrl: Url,
        dataSourceGateway: DataSourceGateway
    ): Url {
        return URLBuilder(authorizationUrl).apply {
            parameters.apply {
                // Required parameters for an auth request
                append(PARAM_REDIRECT_URI, callbackUri.toString())
                append(PARAM_CLIENT_ID, dataSourceGateway.clientId)
                append(PARAM_RESPONSE_TYPE, RESPONSE_TYPE_CODE)
                append(PARAM_SCOPE, dataSourceGateway.scope)
                append(PARAM_AUDIENCE, dataSourceGateway.baseUri)

                // Add a random "state" value (to mitigate CSRF) so we can
                // compare it to the returned "state" value.
                val state = generateUrlSafeRandomString(STATE_LENGTH)
                    ?: throw AuthorizationClientException.StateNotGenerated
                append(PARAM_STATE, state)

                // PKCE section. Generate a random "code_verifier" and derive the
                // "code_challenge" from it. The challenge is passed to the server
                // now, and the verifier is passed later during the code exchange
                // step to validate the challenge.
                val verifier = generateUrlSafeRandomString(CODE_VERIFIER_ENTROPY)
                    ?: throw AuthorizationClientException.CodeVerifierNotGenerated
                // Stored before the challenge is derived, so the code exchange can send it back.
                // Each new authorization overwrites it.
                codeVerifier = verifier
                // If sha256 throws, the challenge equals the verifier. The check below then leaves
                // the method as "plain".
                val challenge = try {
                    sha256(verifier)
                } catch (e: Exception) {
                    verifier
                }
                var method = CODE_CHALLENGE_METHOD_PLAIN
                if (challenge != verifier) { // challenge != verifier means SHA-256 is supported
                    method = CODE_CHALLENGE_METHOD_SHA256
                }
                append(PARAM_CODE_CHALLENGE, challenge)
                append(PARAM_CODE_CHALLENGE_METHOD, method)
            }
        }.build()
    }

    /**
     * When the auth process is complete, give the redirect URL to this method to get tokens. The tokens
     * will be stored in the auth state storage.
     */
    @Throws(
        AuthorizationClientException.InvalidState::class,
        AuthorizationClientException.MissingCode::class,
        AuthorizationClientException.TokenExchangeFailed::class
    )
    suspend fun processAuthorizationRedirectUri(redirectUrl: Url) {
        // The pending request lives only in this instance's memory. If startAuthorization was
        // never called here, there is no state to match, so the redirect fails the state check.
        val authRequest = authorizationRequest ?: throw AuthorizationClientException.InvalidState
        val authorizationUrl = authRequest.authorizationUrl

        val returnedCode = redirectUrl.parameters["code"]
        val returnedState = redirectUrl.parameters[PARAM_STATE]
        val expectedState =
            authorizationUrl.parameters[PARAM_STATE]

        // The expected state is read back from the built authorization URL rather than kept
        // separately. A redirect with no state fails this check, because the original URL always
        // carries one.
        if (expectedState != returnedState) {
            throw AuthorizationClientException.InvalidState
        }
        // State is checked before the code, so a mismatched redirect reports InvalidState even
        // when it has no code.
        val code = returnedCode ?: throw AuthorizationClientException.MissingCode

        // If we have a confidential client, get the client secret
        val clientSecret = if (authRequest.dataSourceGateway.isPublicClient) {
            null
        } else {
            getClientSecret(authRequest.dataSourceGateway)
        }

        // Any failure while exchanging or saving is logged and replaced by TokenExchangeFailed, so
        // callers see one exception type.
        try {
            // Make an api request to token url to exchange code for refresh/access token
            val tokenResponse = performTokenExchange(authRequest, clientSecret, code)

            // Save the token response
            saveTokenResponse(
                authRequest.dataSourceGateway,
                authRequest.userAlias,
                tokenResponse
            )
        } catch (e: Exception) {
            log.e(e) { "Ran into error during token exchange ${e.message}" }
            throw AuthorizationClientException.TokenExchangeFailed
        }
    }

    private suspend fun getClientSecret(dataSourceGateway: DataSourceGateway): DataProviderClientSecret {
        return appAttestationServiceClient.fetchDataProviderClientSecret(dataSourceGateway.identifier)
    }

    private suspend fun performTokenExchange(
        authRequest: AuthorizationRequest, clientSecret: DataProviderClientSecret?, code: String
    ): AuthorizationTokenResponse {
        // Make an api request to token url to exchange code for access token
        val request = HttpRequestBuilder().also { request ->
            request.url.takeFrom(authRequest.tokenUrl)
            request.method = HttpMethod.Post

            // The Basic header is sent only for confidential clients. Public clients identify
            // themselves through client_id in the body.
            if (clientSecret != null) request.headers {
                request.header(
                    AUTHORIZATION_HEADER,
                    "Basic " + createClientSecretHeader(clientSecret)
                )
            }

            request.body = FormDataContent(Parameters.build {
                append(PARAM_GRANT_TYPE, GRANT_TYPE_AUTHORIZATION_CODE)
                append("code", code)
                append(PARAM_REDIRECT_URI, callbackUri.toString())
                append(PARAM_CLIENT_ID, authRequest.dataSourceGateway.clientId)
                // This is the verifier from the most recent startAuthorization call.
                codeVerifier?.let {
                    append(PARAM_CODE_VERIFIER, it)
                }
            })
        }

        return HttpStatement(request, httpClient).receive<AuthorizationTokenResponse>()
    }

    private suspend fun performTokenRefresh(
        authRequest: AuthorizationRequest,
        tokenResponse: AuthorizationTokenResponse,
        clientSecret: DataProviderClientSecret?
    ): AuthorizationTokenResponse {
        // Make an api request to token url to obtain refreshed tokens
        val request = HttpRequestBuilder().also { request ->
            request.url.takeFrom(authRequest.tokenUrl)
            request.method = HttpMethod.Post

            if (clientSecret != null) request.headers {
                request.header(
                    AUTHORIZATION_HEADER,
                    "Basic " + createClientSecretHeader(clientSecret)
                )
            }

            // The refresh body carries no client_id, redirect_uri or verifier, only the grant, the
            // refresh token and the scope.
            request.body = FormDataContent(Parameters.build {
                append(PARAM_GRANT_TYPE, GRANT_TYPE_REFRESH_TOKEN)
                // Throws if the response has no refresh token. getAuthorizationTokenHolder rejects
                // expired tokens that lack one before a holder is created.
                append(PARAM_REFRESH_TOKEN, tokenResponse.refreshToken!!)
                append(PARAM_SCOPE, authRequest.dataSourceGateway.scope)
            })
        }

        return HttpStatement(request, httpClient).receive<AuthorizationTokenResponse>()
    }

    private fun createClientSecretHeader(clientSecret: DataProviderClientSecret): String {
        // Both parts are URL-encoded before joining with a colon, so a colon inside either value
        // cannot shift the split. With spaces as plus, "my id" becomes "my+id". Basic credentials
        // take the standard Base64 alphabet.
        return "${clientSecret.client_id.encodeURLParameter(true)}:${clientSecret.client_secret.encodeURLParameter(true)}".base64Encode()
    }

    internal suspend fun saveTokenResponse(
        dataSourceGateway: DataSourceGateway,
        userAlias: String,
        authorizationTokenResponse: AuthorizationTokenResponse
    ) {
        val key = createKeyValueStoreKey(dataSourceGateway, userAlias)
        val value = Json.encodeToString(AuthorizationTokenResponse.serializer(), authorizationTokenResponse)

        // With no storage configured, tokens are not persisted and nothing signals it.
        this.authStateStorage?.set(key, value.encodeToByteArray())
    }

    @Throws(CommonTrustAuthorizationException.NeedsAuth::class)
    suspend fun getAuthorizationTokenHolder(
        dataSourceGateway: DataSourceGateway,
        userAlias: String
    ): AuthorizationTokenHolder {
        val tokenResponse = getTokenResponse(dataSourceGateway, userAlias)
            ?: throw CommonTrustAuthorizationException.NeedsAuth("Token response missing")

        // A token that needs refreshing but has no refresh token cannot be renewed, so a full
        // authorization is required. Any other stored token is handed on to the holder.
        if (tokenResponse.needsTokenRefresh() && !tokenResponse.hasRefreshToken()) {
            throw CommonTrustAuthorizationException.NeedsAuth("Token is expired")
        }

        // The in-memory request is reused only when the gateway identifier matches; userAlias is
        // not compared. Otherwise a new request is built, which fetches the OAuth URLs again; the
        // verifier of a pending authorization is kept for its code exchange.
        val authRequest = if (authorizationRequest?.dataSourceGateway?.identifier == dataSourceGateway.identifier) {
            authorizationRequest!!
        } else {
            val pendingCodeVerifier = codeVerifier
            createAuthorizationRequest(dataSourceGateway, userAlias).also { codeVerifier = pendingCodeVerifier }
        }

        // An exception or a null response clears the stored tokens. Only a non-null response with
        // no exception is saved.
        suspend fun onAuthStateUpdated(response: AuthorizationTokenResponse?, exception: Exception?) {
            if (exception != null) {
                clearAuthState(dataSourceGateway, userAlias)
            } else if (response != null) {
                this.saveTokenResponse(dataSourceGateway, userAlias, response)
            } else {
                clearAuthState(dataSourceGateway, userAlias)
            }
        }

        return AuthorizationTokenHolder(
            authRequest,
            tokenResponse,
            ::performTokenRefresh,
            ::getClientSecret,
            ::onAuthStateUpdated,
            log
        )
    }

    private suspend fun getTokenResponse(
        dataSourceGateway: DataSourceGateway,
        userAlias: String
    ): AuthorizationTokenResponse? {
        val key = createKeyValueStoreKey(dataSourceGateway, userAlias)
        // No storage and no entry both yield null, which getAuthorizationTokenHolder turns into
        // NeedsAuth.
        val encodedTokens = authStateStorage?.get(key) ?: return null

        return try {
            val jsonString = KeyValueStore.bytesToString(encodedTokens)
            log.d { "Loaded stored auth state" }
            Json.decodeFromString(AuthorizationTokenResponse.serializer(), jsonString)
        } catch (e: Exception) {
            log.e(e) { "getTokenResponse failed" }
            authStateStorage?.remove(key)
            null
        }
    }

    suspend fun clearAuthState(dataSourceGateway: DataSourceGateway, userAlias: String) {
        val key = createKeyValueStoreKey(dataSourceGateway, userAlias)
        authStateStorage?.remove(key)
    }

    private fun createKeyValueStoreKey(
        dataSourceGateway: DataSourceGateway,
        userAlias: String
    ): String {
        // One entry per gateway and user alias, e.g. identifier "gw1" with alias "user1" gives
        // "gw1:user1".
        return dataSourceGateway.identifier + ":" + userAlias
    }

    companion object {
        const val CODE_CHALLENGE_METHOD_PLAIN = "plain"
        const val CODE_CHALLENGE_METHOD_SHA256 = "S256"
        const val GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code"
        const val GRANT_TYPE_REFRESH_TOKEN = "refresh_token"
        const val PARAM_AUDIENCE = "aud"
        const val PARAM_CLIENT_ID = "client_id"
        const val PARAM_CODE_CHALLENGE = "code_challenge"
        const val PARAM_CODE_CHALLENGE_METHOD = "code_challenge_method"
        const val PARAM_CODE_VERIFIER = "code_verifier"
        const val PARAM_GRANT_TYPE = "grant_type"
        const val PARAM_REDIRECT_URI = "redirect_uri"
        const val PARAM_REFRESH_TOKEN = "refresh_token"
        const val PARAM_RESPONSE_TYPE = "response_type"
        const val PARAM_SCOPE = "scope"
        const val PARAM_STATE = "state"
        const val RESPONSE_TYPE_CODE = "code"
        const val AUTHORIZATION_HEADER = "Authorization"

        // Length of the random code verifier string.
        const val CODE_VERIFIER_ENTROPY = 64

        const val STATE_LENGTH = 16
    }
}
