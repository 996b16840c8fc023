/*
 * Sends the app's HTTP calls to three configured services (policy, pass and assemblers) through
 * one Ktor client built per instance. Each method builds an HttpRequestBuilder with a placeholder
 * localhost URL, and one of the three private helpers then replaces it with the configured base
 * URL and a fixed path. Request bodies are serialized, and responses decoded, by the JSON feature
 * with kotlinx serialization. For evidence, policy and debugging calls, a 4xx response raises
 * ClientRequestException, which is turned into a NotSatisfiedException carrying the request JSON
 * and rethrown.
 */
package org.dalnevio.commonpass.ktor

import co.touchlab.kermit.Kermit
import co.touchlab.stately.ensureNeverFrozen
import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.expectSuccess
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlinx.serialization.json.Json
import org.dalnevio.commonpass.isNative
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.commontrust.models.Lab
import org.dalnevio.commonpass.models.LabResponse
import org.dalnevio.commonpass.models.swagger.HealthRecordSummary
import org.dalnevio.commonpass.models.swagger.QRScanSummary
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Pass
import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest
import org.dalnevio.commonpass.models.swagger.visitpass.responses.EvidenceListResponse

/**
 * passAndPolicyApiKey goes with pass and policy calls, while assemblerApiKey goes with assembler
 * calls and also with getLabs, even though getLabs targets the policy URL.
 */
@ExperimentalStdlibApi
class CommonPassApiImpl(
    private val passAndPolicyApiKey: String,
    private val assemblerApiKey: String,
    private val policyUrl: String,
    private val passUrl: String,
    private val assemblersUrl: String,
    internal val log: Kermit
) : CommonPassApi {

    companion object {
        /**
         * checkCode and getVisitPass spell this header "X-API-KEY"; HTTP header names are
         * case-insensitive, so it is the same header.
         */
        private const val HEADER_API_KEY: String = "X-Api-Key"
        private const val HEADER_INVITATION_CODE: String = "X-Invitation-Code"

        /**
         * 45 000 ms, or 45 seconds, used for the whole-request, connect and socket-idle limits
         * alike.
         */
        private const val TIMEOUT: Long = 45_000
    }

    private val client: HttpClient = HttpClient {
        install(JsonFeature) {
            serializer = KotlinxSerializer(Json {
                // Properties still at their default value are left out of request bodies, so the
                // server sees only fields that were set.
                encodeDefaults = false
                // Response fields with no matching model property are skipped instead of failing
                // decoding; lenient mode also accepts loosely formatted JSON such as unquoted
                // strings.
                ignoreUnknownKeys = true
                isLenient = true
                useAlternativeNames = false
            })
        }

        install(HttpTimeout) {
            this.requestTimeoutMillis = TIMEOUT
            this.connectTimeoutMillis = TIMEOUT
            this.socketTimeoutMillis = TIMEOUT
        }

        // On non-native targets, request and response lines are logged at verbose level under the
        // tag "Network"; headers (API keys) and bodies (health records) are not.
        if (!isNative()) {
            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        log.v(tag = "Network") { message }
                    }
                }
                level = LogLevel.INFO
            }
        }
    }

    init {
        // On Kotlin/Native's freezing memory model, any later attempt to freeze this instance (and
        // so its mutable client) throws.
        ensureNeverFrozen()
    }

    /**
     * Returns null instead of throwing on any failure: network errors, timeouts and non-2xx
     * statuses, which the default expectSuccess turns into exceptions, are all logged and
     * swallowed.
     */
    override suspend fun getHello(): HttpResponse? {
        log.d { "Testing Connection To Server" }
        return try {
            HttpStatement(HttpRequestBuilder().apply {
                // Placeholder only: the URL helper called below overwrites scheme, host, port and
                // path.
                url(scheme = "http", host = "localhost", 0, path = "/")
                method = HttpMethod.Get

                body = EmptyContent

                policyUrl(this, "hello")
            }, client).execute()
        } catch (e: Exception) {
            log.e(e) { "Exception getting hello response" }
            null
        }
    }

    /**
     * With expectSuccess off, a 4xx or 5xx status is returned to the caller instead of thrown, so
     * a 404 for an unknown code arrives as HttpStatusCode.NotFound.
     */
    override suspend fun checkCode(code: String): HttpStatusCode {
        log.d { "Checking Code through network" }
        val res = HttpStatement(HttpRequestBuilder().apply {
            url(scheme = "http", host = "localhost", 0, path = "/")
            method = HttpMethod.Get

            body = EmptyContent
            expectSuccess = false

            // The code is put straight into the encoded path, so it is not percent-encoded here.
            policyUrl(this, "invitation-codes/$code")

            header("X-API-KEY", passAndPolicyApiKey)
        }, client).execute()

        return res.status
    }

    /**
     * Errors are not caught: a 4xx reaches the caller as ClientRequestException and a failed
     * decode as a serialization exception.
     */
    override suspend fun getVisitPass(request: PreflightPassRequest): Pass {
        log.d { "Fetching Results from network" }
        return HttpStatement(HttpRequestBuilder().apply {
            url(scheme = "http", host = "localhost", 0, path = "/")
            method = HttpMethod.Post

            body = EmptyContent

            passUrl(this, "v2/pass-requests")

            // Replaces the EmptyContent set above; with the JSON content type the JSON feature
            // serializes the request.
            body = request
            contentType(ContentType.Application.Json)

            header("X-API-KEY", passAndPolicyApiKey)
        }, client).receive<Pass>()
    }

    /**
     * The invitation code travels as a header, not in the path, and the wrapping LabResponse is
     * unwrapped to its labs list.
     */
    override suspend fun getLabs(code: String): List<Lab> {
        return HttpStatement(HttpRequestBuilder().apply {
            url(scheme = "http", host = "localhost", 0, path = "/")
            method = HttpMethod.Get

            body = EmptyContent
            contentType(ContentType.Application.Json)

            header(HEADER_API_KEY, assemblerApiKey)
            header(HEADER_INVITATION_CODE, code)

            policyUrl(this, "v2/labs")

        }, client).receive<LabResponse>().labs
    }

    /**
     * Only 4xx responses (ClientRequestException) are converted; timeouts and 5xx
     * ServerResponseException propagate unchanged.
     */
    override suspend fun requestEvidence(healthRecordSummary: HealthRecordSummary): List<Evidence> {
        return try {
            HttpStatement(HttpRequestBuilder().apply {
                url(scheme = "http", host = "localhost", 0, path = "/")
                method = HttpMethod.Post

                body = EmptyContent
                contentType(ContentType.Application.Json)

                header(HEADER_API_KEY, assemblerApiKey)

                assemblersUrl(this, "v2/evidence-requests")

                body = healthRecordSummary
            }, client).receive<EvidenceListResponse>().evidence
        } catch (e: ClientRequestException) {
            // The request's JSON string is attached so the resulting exception can describe what
            // was sent.
            val exception = NotSatisfiedException.fromClientRequestException(e, healthRecordSummary.jsonString)
            log.e(e) { "Policy Not Satisfied! ${exception.message}" }
            throw exception
        }
    }

    /**
     * Same flow as requestEvidence, sending a QR scan summary to the verifiable-credential
     * evidence path.
     */
    override suspend fun requestEvidenceFromQR(qrScan: QRScanSummary): List<Evidence> {
        return try {
            HttpStatement(HttpRequestBuilder().apply {
                url(scheme = "http", host = "localhost", 0, path = "/")
                method = HttpMethod.Post

                body = EmptyContent
                contentType(ContentType.Application.Json)

                header(HEADER_API_KEY, assemblerApiKey)

                assemblersUrl(this, "v2/vc/evidence-requests")

                body = qrScan
            }, client).receive<EvidenceListResponse>().evidence
        } catch (e: ClientRequestException) {
            val exception = NotSatisfiedException.fromClientRequestException(e, qrScan.jsonString)
            log.e(e) { "Policy Not Satisfied! ${exception.message}" }
            throw exception
        }
    }

    /**
     * Either returns true or throws: any 2xx means satisfied, a 4xx becomes NotSatisfiedException,
     * and nothing here ever yields false.
     */
    override suspend fun checkPolicySatisfaction(request: PreflightPassRequest): Boolean {
        return try {
            HttpStatement(HttpRequestBuilder().apply {
                url(scheme = "http", host = "localhost", 0, path = "/")
                method = HttpMethod.Post

                body = EmptyContent
                contentType(ContentType.Application.Json)

                header(HEADER_API_KEY, passAndPolicyApiKey)

                passUrl(this, "v2/pass-requests/preflight")

                body = request
            }, client).execute()
            // The response body is never read; only the absence of an exception matters.
            true
        } catch (e: ClientRequestException) {
            val exception = NotSatisfiedException.fromClientRequestException(e, request.jsonString)
            log.e(e) { "Policy Not Satisfied! ${exception.message}" }
            throw exception
        }
    }

    /**
     * Posts the given string as the body and returns the raw response text without decoding it.
     */
    override suspend fun consentToDebugging(jsonResult: String): String {
        return try {
            HttpStatement(HttpRequestBuilder().apply {
                url(scheme = "http", host = "localhost", 0, path = "/")
                method = HttpMethod.Post

                body = EmptyContent
                contentType(ContentType.Application.Json)

                header(HEADER_API_KEY, assemblerApiKey)

                assemblersUrl(this, "consent-to-debugging")

                body = jsonResult
            }, client).receive<String>()
        } catch (e: ClientRequestException) {
            val exception = NotSatisfiedException.fromClientRequestException(e, jsonResult)
            // Unlike the other handlers, only the message is logged, without the exception's stack
            // trace.
            log.e { "Policy Not Satisfied! ${exception.message}" }

            throw exception
        }
    }

    private fun policyUrl(request: HttpRequestBuilder, path: String) {
        request.url {
            takeFrom(policyUrl)

            encodedPath = path
        }
    }

    /**
     * Same as policyUrl, but with the pass service's base URL.
     */
    private fun passUrl(request: HttpRequestBuilder, path: String) {
        request.url {
            takeFrom(passUrl)

            encodedPath = path
        }
    }

    /**
     * Same as policyUrl, but with the assemblers service's base URL.
     */
    private fun assemblersUrl(request: HttpRequestBuilder, path: String) {
        request.url {
            takeFrom(assemblersUrl)

            encodedPath = path
        }
    }
}
