package org.dalnevio.commonpass.commontrust.attestation

import co.touchlab.kermit.Kermit
import co.touchlab.stately.concurrency.AtomicBoolean
import co.touchlab.stately.concurrency.value
import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.contentType
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.dalnevio.commonpass.createStandardClient
import org.dalnevio.commonpass.osName
import org.dalnevio.commonpass.osVersion
import org.dalnevio.commonpass.commontrust.keyvaluestore.KeyValueStore
import org.dalnevio.commonpass.commontrust.models.DataProviderClientSecret
import org.dalnevio.commonpass.commontrust.models.ProviderDirectoryEntry

/**
 * The whole path, one encoded segment each.
 */
private var URLBuilder.pathSegments: List<String>
    get() = encodedPath.split("/").filter { it.isNotEmpty() }
    set(value) { path(value) }

/**
 * API client for the attestation service.
 *
 * @param attestationAppInfo Your application ID and version.
 * @param attestationServiceUrl URL of the backend attestation service.
 * @param internalPlatformAttestationClient Used for performing platform specific attestation.
 * @param tokenStorage [KeyValueStore] for storing the client's authentication tokens acquired by authenticating
 * with the attestation service via platform attestation tokens; when null, tokens are not persisted.
 * @property log Kermit logger instance.
 */
class AppAttestationServiceClient(
    internal val attestationAppInfo: AttestationAppInfo,
    internal val attestationServiceUrl: Url,

    private val internalPlatformAttestationClient: InternalPlatformAttestationClient,
    internal val tokenStorage: KeyValueStore?,
    private val log: Kermit,
) {

    /**
     * Every method checks this flag first, so once it is true each call throws before doing any
     * storage or network work.
     */
    private var invalidated = false
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default

    /**
     * After creating this client, a new [HttpClient] is lazily initialized.
     *
     * - Supports certificate pinning.
     */
    private val httpClient: HttpClient by lazy {
        // Pinned keys are looked up by host, so attestationServiceUrl's host needs an entry here
        // or its connections won't match a pin.
        createStandardClient(CertificatePinningConfiguration.commonTrustAllEnvironments.hostToKeys)
            .config {
                // Every request goes to the attestation service and identifies the app
                defaultRequest {
                    // Only scheme, host and port are copied; each request sets its own
                    // pathSegments, so any path in attestationServiceUrl is not used.
                    url.protocol = attestationServiceUrl.protocol
                    url.host = attestationServiceUrl.host
                    url.port = attestationServiceUrl.port
                    header(userAgentHeaderName, createUserAgentString(attestationAppInfo))
                    contentType(ContentType.Application.Json)
                }
            }
    }

    private val apiAuthState =
        AtomicReference<APIAuthState?>(null)

    /**
     * Set to true even when the load returns null, so storage is read at most once per client and
     * the in-memory ref is used after that.
     */
    private val hasLoadedAPIAuthStateFromStorage = AtomicBoolean(false)

    /**
     * Load stored [APIAuthState] from Key Value store.
     *
     * - Reads bytes from key-value store
     * - Shapes loaded data into [APIAuthState]
     * - Removes the stored value if it cannot be decoded
     * - Zeroes the loaded bytes afterwards
     */
    private suspend fun loadAPIAuthState(): APIAuthState? {
        if (invalidated) throw Exception("invalidated")
        return withContext(ioDispatcher) {
            val bytes =
                tokenStorage?.get(apiAuthStateStorageKey) ?: return@withContext null
            try {
                return@withContext Json.decodeFromString(
                    APIAuthState.serializer(),
                    string = KeyValueStore.bytesToString(bytes)
                )
            } catch (e: Throwable) {
                log.e(throwable = e, message = { "Failed to load API auth state" })
                // Drops the undecodable entry so later loads return null and lead to a fresh
                // authenticate instead of the same decode failure.
                tokenStorage?.remove(apiAuthStateStorageKey)
                return@withContext null
            } finally {
                // Runs after decoding succeeds or fails; the returned state was built from a
                // String, so clearing the raw bytes does not affect it.
                bytes.fill(0)
            }
        }
    }

    /**
     * Save [APIAuthState]
     *
     * - Converts [APIAuthState] to bytes
     * - Save bytes in store
     */
    private suspend fun saveAPIAuthState(state: APIAuthState) {
        if (invalidated) throw Exception("invalidated")
        withContext(ioDispatcher) {
            tokenStorage?.set(
                apiAuthStateStorageKey,
                Json.encodeToString(APIAuthState.serializer(), state).encodeToByteArray()
            )
        }
    }

    /**
     * Call this function whenever [APIAuthState] is changed.
     *
     * - Sets the atomic in memory state ref
     * - Persists state to disk
     *
     * @param state the new [APIAuthState]
     */
    private suspend fun onAPIAuthStateUpdated(state: APIAuthState) {
        // Memory is updated before persisting, so if saving throws, this instance still uses the
        // new tokens.
        apiAuthState.value = state
        saveAPIAuthState(state)
    }

    private suspend fun attestationTokenForRequest(): String {
        if (invalidated) throw Exception("invalidated")
        // No attestation token is cached; every call runs a new nonce fetch and platform
        // attestation.
        return attest().attestationToken
    }

    private suspend fun freshAccessTokenForRequest(): String {
        if (invalidated) throw Exception("invalidated")

        suspend fun reauthenticate(): String {
            val authState = authenticate()
            onAPIAuthStateUpdated(authState)
            return authState.accessToken
        }

        suspend fun refreshToken(refreshToken: String): String {
            val authState = refresh(refreshToken)
            onAPIAuthStateUpdated(authState)
            return authState.accessToken
        }

        if (!hasLoadedAPIAuthStateFromStorage.value) {
            // A null tokenStorage yields null here, which leads to authenticate below.
            apiAuthState.value = loadAPIAuthState()
            hasLoadedAPIAuthStateFromStorage.value = true
        }

        val state = apiAuthState.value

        // At least one verify round trip per call; an expired access token with a valid refresh
        // token costs two verifies plus a refresh, and two failed verifies cost an attestation
        // plus a token request.
        if (state != null) {
            // If the stored access token is still valid, use it
            if (verify(state.accessToken)) {
                return state.accessToken
            } else {
                // Check if the refresh token is valid, if it is, refresh
                if (verify(state.refreshToken)) {
                    return refreshToken(state.refreshToken)
                } else {
                    // Otherwise if the refresh token is also invalid, authenticate again
                    return reauthenticate()
                }
            }
        } else {
            // Start fresh, auth state never seen before.
            return reauthenticate()
        }
    }

    /**
     * Authenticate with the attestation service.
     *
     * - Requests a new platform attestation
     *
     * @return the [APIAuthState] issued by the server
     */
    private suspend fun authenticate(): APIAuthState {
        if (invalidated) throw Exception("invalidated")
        val attestationToken = attestationTokenForRequest()
        return httpClient.post<APIAuthState> {
            url {
                pathSegments = listOf(versionPathSegment, authPathSegment, tokenPathSegment)
            }
            body = AuthenticationRequest(attest_jwt = attestationToken)
        }
    }

    /**
     * Refresh the JWT issued by the backend.
     *
     * @param refreshToken Refresh token previously granted by the server
     * @return the [APIAuthState] issued by the server
     */
    private suspend fun refresh(refreshToken: String): APIAuthState {
        if (invalidated) throw Exception("invalidated")
        return httpClient.post<APIAuthState> {
            url { pathSegments = listOf(versionPathSegment, authPathSegment, refreshPathSegment) }
            body = RefreshRequest(refresh_token = refreshToken)
        }
    }

    /**
     * Fetch a platform attest nonce required to attest the platform.
     *
     * @return [FetchNonceResponse]
     */
    private suspend fun fetchNonceForAttestation(): FetchNonceResponse {
        log.d { "Fetching nonce for attestation" }
        if (invalidated) throw Exception("invalidated")
        return httpClient.post {
            url {
                pathSegments =
                    listOf(versionPathSegment, attestationPathSegment, noncePathSegment)
            }
            body = attestationAppInfo
        }
    }

    /**
     * Performs platform attestation through [internalPlatformAttestationClient],
     * using [fetchNonceForAttestation] to obtain the nonce.
     *
     * @return [AuthState]
     */
    private suspend fun attest(): AuthState {
        log.d { "Attesting app" }
        if (invalidated) throw Exception("invalidated")
        return internalPlatformAttestationClient.attest(
            httpClient = httpClient,
            nonceFetcher = ::fetchNonceForAttestation
        )
    }

    /**
     * Verify a JWT issued by the server.
     *
     * @param jwt JWT previously granted by the server.
     * @return 'true' if the JWT token is valid
     */
    private suspend fun verify(jwt: String): Boolean {
        if (invalidated) throw Exception("invalidated")
        return httpClient.post<VerifyResponse> {
            url {
                pathSegments =
                    listOf(versionPathSegment, authPathSegment, verifyPathSegment)
            }
            body = VerifyRequest(jwt = jwt)
        }.is_valid
    }

    /**
     * Fetch a data provider.
     *
     * @param identifier ID of the data provider being fetched.
     * @return [ProviderDirectoryEntry]
     */
    suspend fun fetchDataProvider(identifier: String): ProviderDirectoryEntry {
        if (invalidated) throw Exception("invalidated")
        return httpClient.get<ProviderDirectoryEntry> {
            // The token is resolved inside the request builder, so any verify, refresh or
            // authenticate requests run before this GET is sent.
            header(authorizationHeaderName, authorizationHeaderValue(freshAccessTokenForRequest()))
            url {
                pathSegments =
                    listOf(versionPathSegment, apiPathSegment, providersPathSegment, identifier)
            }
        }
    }

    /**
     * Fetch a data provider's client secret.
     *
     * - Retries on failures other than [ClientRequestException] while [retries] remain.
     *
     * @param identifier ID of the data provider being fetched.
     * @return [DataProviderClientSecret]
     */
    private suspend fun fetchDataProviderClientSecretInternal(
        identifier: String,
        retries: Int = 3,
    ): DataProviderClientSecret {
        if (invalidated) throw Exception("invalidated")
        // This endpoint takes the attestation token as the bearer value, not the access token. It
        // is outside the try, so a failed attestation is not retried, while each retry below
        // attests again.
        val attestationToken = attestationTokenForRequest()
        try {
            return httpClient.get<DataProviderClientSecret> {
                header(
                    authorizationHeaderName,
                    authorizationHeaderValue(attestationToken)
                )
                url {
                    pathSegments = listOf(
                        versionPathSegment,
                        providersPathSegment,
                        identifier,
                        providersClientSecretPathSegment,
                    )
                }
            }
        } catch (e: Throwable) {
            // Ktor throws ClientRequestException for 4xx responses; those are rethrown without
            // retrying.
            when (e) {
                is ClientRequestException -> {
                    throw e
                }
                else -> {
                    if (retries > 0) {
                        // With the default retries = 3 this gives up to 4 attempts, and the last
                        // failure is rethrown.
                        return fetchDataProviderClientSecretInternal(
                            identifier,
                            retries - 1
                        )
                    } else {
                        throw e
                    }
                }
            }
        }
    }

    /**
     * Fetch a data provider's client secret.
     *
     * @param identifier ID of the data provider being fetched.
     * @return [DataProviderClientSecret]
     */
    suspend fun fetchDataProviderClientSecret(identifier: String): DataProviderClientSecret =
        fetchDataProviderClientSecretInternal(identifier)

    companion object {

        private const val apiAuthStateStorageKey = "apiAuthState"

        private const val userAgentHeaderName = "User-Agent"

        private const val authorizationHeaderName = "Authorization"

        // For example, token "abc" gives "Bearer abc".
        private fun authorizationHeaderValue(token: String): String = "Bearer $token"

        private const val versionPathSegment = "v1"

        private const val apiPathSegment = "api"

        private const val authPathSegment = "auth"

        private const val tokenPathSegment = "token"

        private const val verifyPathSegment = "verify"

        private const val refreshPathSegment = "refresh"

        private const val attestationPathSegment = "attestation"

        private const val noncePathSegment = "nonce"

        private const val providersPathSegment = "providers"

        private const val providersClientSecretPathSegment = "client_secret"

        // For example, applicationId "app", applicationVersion "1.2", osName "iOS" and osVersion
        // "15" give "app/1.2/1.2 iOS/15".
        internal fun createUserAgentString(attestationAppInfo: AttestationAppInfo): String =
            attestationAppInfo.run {
                "${applicationId}/${applicationVersion}/${applicationVersion} ${osName}/${osVersion}"
            }

    }

}
