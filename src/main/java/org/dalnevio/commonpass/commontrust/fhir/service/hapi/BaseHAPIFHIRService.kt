/*
 * Talks to a FHIR server for one data source gateway. It reads the capability statement to find
 * the OAuth authorize and token endpoints, fetches the patient resource, and gathers Observation
 * resources across paged Bundles, falling back to a DiagnosticReport query when the first
 * Observation request gets a 400 or 404. Every request builds its own Ktor client through
 * createClient, which applies the gateway's certificate pins and closes after the single call by
 * way of use. Authorized calls ask the token holder for a fresh token on each request. Paging runs
 * through fetchPageResponse: a missing previous page means the initial query, and otherwise the
 * Bundle's next link is followed.
 */
package org.dalnevio.commonpass.commontrust.fhir.service.hapi

import co.touchlab.kermit.Kermit

import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.dalnevio.commonpass.createStandardClient
import org.dalnevio.commonpass.commontrust.auth.AuthorizationTokenHolder
import org.dalnevio.commonpass.commontrust.fhir.DataSourceGatewayOAuthUrls
import org.dalnevio.commonpass.commontrust.fhir.QueryParameters
import org.dalnevio.commonpass.commontrust.fhir.service.FHIRService
import org.dalnevio.commonpass.commontrust.fhir.service.FHIRServiceException
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway
import org.dalnevio.commonpass.commontrust.models.FHIRPageResponse
import org.dalnevio.commonpass.commontrust.models.FHIRRecord
import org.dalnevio.commonpass.commontrust.models.getBundleEntries
import org.dalnevio.commonpass.commontrust.models.getNextBundleUrl
import org.dalnevio.commonpass.commontrust.models.getObservationReferences
import org.dalnevio.commonpass.commontrust.models.hasContainedObservations

/**
 * Keeps no per-request state beyond the logger and dispatcher, since each call creates and closes
 * its own client from the gateway passed in.
 */
abstract class BaseHAPIFHIRService(private val log: Kermit): FHIRService {
    /**
     * Context that fetchResource and fetchResourceByUrl switch into around their requests; the
     * other requests run in the caller's context.
     */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Main
    companion object {
        const val ContentTypeApplication = "application"
        const val ContentSubTypeJsonFhir = "json+fhir"
        /**
         * getAuthTokenUrls needs an exact match on this value in an extension's url field before
         * it reads the nested authorize and token entries.
         */
        const val OAuthURIExtensionUrl = "http://fhir-registry.smarthealthit.org/StructureDefinition/oauth-uris"
        /**
         * Nested extension url values that pick out the authorize and token endpoints inside the
         * OAuth extension.
         */
        const val OAuthAuthorizeURIExtensionUrl = "authorize"
        const val OAuthTokenURIExtensionUrl = "token"
        private const val AUTHORIZATION_HEADER_NAME = "Authorization"
        private const val PARAM_FORMAT = "_format"
        private const val capabilityRestKey = "rest"
        private const val capabilitySecurityKey = "security"
        private const val capabilityExtensionKey = "extension"
        private const val capabilityUrlKey = "url"
        private const val capabilityValueKey = "valueUri"
        private const val metadataPathSegment = "metadata"
        private const val RESOURCE_OBSERVATION = "Observation"
        private const val RESOURCE_DIAGNOSTIC_REPORT = "DiagnosticReport"
        private const val QUEST_SOURCE_ID = "quest"
        private const val PATH_SEGMENT_PATIENT = "Patient"

        /**
         * For example, token "abc" yields "Bearer abc", which is sent in the Authorization header.
         */
        internal fun authorizationHeaderValue(token: String) = "Bearer $token"
    }

    /**
     * Only the first element of the rest array is examined. Its security may be an object or an
     * array, and for an array only the first element is used. A missing rest, missing security or
     * unusable OAuth extension each throws CapabilityStatement.
     */
    override suspend fun getOAuthUrls(dataSourceGateway: DataSourceGateway): DataSourceGatewayOAuthUrls {
        val capabilityStatement = getCapabilityStatement(dataSourceGateway)
        val rest = (capabilityStatement[capabilityRestKey] as? JsonArray)?.firstOrNull() as? JsonObject
            ?: throw FHIRServiceException.CapabilityStatement("Capability statement did not include Rest", null)
        val securityObject = (rest[capabilitySecurityKey] as? JsonObject)
            ?: ((rest[capabilitySecurityKey] as? JsonArray)?.firstOrNull() as? JsonObject)
            ?: throw FHIRServiceException.CapabilityStatement("Capability statement did not include security", null)
        val (authorizeUrl, tokenUrl) = getAuthTokenUrls(securityObject) ?: throw FHIRServiceException.CapabilityStatement("Capability statement did not properly formatted security including OAuthURI endpoints", null)
        return DataSourceGatewayOAuthUrls(dataSourceGateway.identifier, Url(authorizeUrl), Url(tokenUrl))
    }

    /**
     * Requests {baseUri}/metadata?_format=json with no Authorization header, because the OAuth
     * endpoints must be known before any token exists.
     */
    private suspend fun getCapabilityStatement(dataSourceGateway: DataSourceGateway): JsonObject {
        val client = createClient(dataSourceGateway)
        return client.use { it.get<JsonObject>(buildUrl(dataSourceGateway.baseUri, listOf(metadataPathSegment))) {
            parameter(PARAM_FORMAT, "json")
        } }
    }

    private fun getAuthTokenUrls(security: JsonObject): Pair<String, String>?
    {
        // Takes the first extension whose url is the OAuth extension URL and that holds both
        // nested entries. For example, [{url: authorize, valueUri: A}, {url: token, valueUri: T}]
        // gives (A, T), while an extension holding only the authorize entry is skipped. No
        // extension array gives null.
        return (security[capabilityExtensionKey] as? JsonArray)?.mapNotNull { extension ->
            val extensionObject = extension as? JsonObject ?: return@mapNotNull null
            val url = (extensionObject[capabilityUrlKey] as? JsonPrimitive)?.content
            if (url != OAuthURIExtensionUrl) return@mapNotNull null
            val authorizeUrl = (extensionObject[capabilityExtensionKey] as? JsonArray)
                ?.firstOrNull { (it as? JsonObject)?.get(capabilityUrlKey)?.let { (it as? JsonPrimitive)?.content } == OAuthAuthorizeURIExtensionUrl }
                ?.let { (it as? JsonObject)?.get(capabilityValueKey)?.let { (it as? JsonPrimitive)?.content } }
            val tokenUrl = (extensionObject[capabilityExtensionKey] as? JsonArray)
                ?.firstOrNull { (it as? JsonObject)?.get(capabilityUrlKey)?.let { (it as? JsonPrimitive)?.content } == OAuthTokenURIExtensionUrl }
                ?.let { (it as? JsonObject)?.get(capabilityValueKey)?.let { (it as? JsonPrimitive)?.content } }
            if (authorizeUrl == null || tokenUrl == null) return@mapNotNull null
            Pair(authorizeUrl, tokenUrl)
        }?.firstOrNull()
    }

    /**
     * Reads {baseUri}/Patient/{patient}, where the patient id comes from the token holder.
     */
    override suspend fun fetchPatientResource(dataSourceGateway: DataSourceGateway, authorizationTokenHolder: AuthorizationTokenHolder): JsonObject {
        val token = authorizationTokenHolder.freshAccessTokenForRequest()
        return createClient(dataSourceGateway).use { it.get<JsonObject>(buildUrl(dataSourceGateway.baseUri, listOf(PATH_SEGMENT_PATIENT, authorizationTokenHolder.patient))) {
            header(AUTHORIZATION_HEADER_NAME, authorizationHeaderValue(token))
        } }
    }

    override suspend fun fetchHealthResources(dataSourceGateway: DataSourceGateway,
                                              authorizationTokenHolder: AuthorizationTokenHolder,
                                              queryParameters: QueryParameters
    ) : FHIRRecord {
        // Only the first page request falls back to DiagnosticReport on 400/404.
        var pageResponse = try {
            fetchPageResponse(null, dataSourceGateway, authorizationTokenHolder, queryParameters)
        } catch (e: ClientRequestException) {
            log.e(e) { "Here is the client request exception: $e" }
            // Other statuses, and any failure other than ClientRequestException, propagate to the
            // caller.
            if (e.response.status.value == 400 || e.response.status.value == 404) {
                return fetchDiagnosticReportRecord(dataSourceGateway, authorizationTokenHolder, queryParameters)
            } else {
                throw e
            }
        }
        // The first page is kept so that its observations are included along with those of the
        // pages that follow.
        val pageResponses = mutableListOf(pageResponse)
        // Loops until a Bundle has no next link, with no page limit. An error on a later page
        // propagates and does not trigger the DiagnosticReport fallback.
        while (pageResponse.nextPageUrl != null) {
            pageResponse = fetchPageResponse(pageResponse, dataSourceGateway, authorizationTokenHolder, queryParameters)
            pageResponses.add(pageResponse)
        }
        val observations = pageResponses.flatMap { it.record.observationList }
        return FHIRRecord.ObservationList(observations)
    }


    private suspend fun fetchPageResponse(
        lastPageResponse: FHIRPageResponse?,
        dataSourceGateway: DataSourceGateway,
        authorizationTokenHolder: AuthorizationTokenHolder,
        queryParameters: QueryParameters
    ): FHIRPageResponse {
        // A null previous page, or one with no next link, leads to the initial search; otherwise
        // the stored next link is requested.
        val nextBundleUrl = lastPageResponse?.nextPageUrl
        return if (nextBundleUrl == null) {
            getInitialBundlePage(dataSourceGateway, authorizationTokenHolder, queryParameters)
        } else {
            getNextBundlePage(dataSourceGateway, authorizationTokenHolder, nextBundleUrl)
        }
    }

    private suspend fun getInitialBundlePage(
        dataSourceGateway: DataSourceGateway,
        authorizationTokenHolder: AuthorizationTokenHolder,
        queryParameters: QueryParameters
    ): FHIRPageResponse {
        val bundleJson = fetchResource(dataSourceGateway, authorizationTokenHolder, RESOURCE_OBSERVATION, queryParameters)
        return processBundle(bundleJson)
    }

    private suspend fun getNextBundlePage(
        dataSourceGateway: DataSourceGateway,
        authorizationTokenHolder: AuthorizationTokenHolder,
        nextBundleUrl: String
    ): FHIRPageResponse {
        val bundleJson = fetchResourceByUrl(dataSourceGateway, authorizationTokenHolder, nextBundleUrl)
        return processBundle(bundleJson)
    }

    /**
     * Each entry must be a JSON object holding a resource object, and that resource is taken as it
     * is, whatever its type. With no entries the page carries an empty list.
     */
    private fun processBundle(bundle: JsonObject): FHIRPageResponse {
        val nextBundleUrl = bundle.getNextBundleUrl()
        val bundleEntries = bundle.getBundleEntries()
        val observations = bundleEntries?.map { (it as JsonObject)["resource"] as JsonObject }.orEmpty()
        return FHIRPageResponse(FHIRRecord.ObservationList(observations), nextBundleUrl)
    }

    private suspend fun fetchDiagnosticReportRecord(dataSourceGateway: DataSourceGateway,
                                                    authorizationTokenHolder: AuthorizationTokenHolder,
                                                    queryParameters: QueryParameters): FHIRRecord {
        val report = fetchResource(dataSourceGateway, authorizationTokenHolder, RESOURCE_DIAGNOSTIC_REPORT, queryParameters)
        // Contained observations mean the report alone is returned. Otherwise each referenced
        // observation is fetched by URL, and a failed fetch is logged and dropped, so the compound
        // record can hold fewer observations than there are references.
        return if (report.hasContainedObservations()) {
            FHIRRecord.DiagnosticReport(report)
        } else {
            val observations = report.getObservationReferences()!!.mapNotNull {
                try {
                    fetchResourceByUrl(dataSourceGateway, authorizationTokenHolder, it)
                } catch (e: Exception) {
                    log.e(e) { "Failed to fetch referenced observation" }
                    return@mapNotNull null
                }
            }
            FHIRRecord.CompoundRecord(report, observations)
        }
    }

    private suspend fun fetchResource(dataSourceGateway: DataSourceGateway, authorizationTokenHolder: AuthorizationTokenHolder, resourceTypeString: String, queryParameters: QueryParameters): JsonObject = withContext(ioDispatcher) {
        // A token is requested per call, so every page and referenced resource carries its own
        // fresh token; the query parameters go with the request.
        fetchResourceJson(authorizationTokenHolder, this@BaseHAPIFHIRService, dataSourceGateway, resourceTypeString, queryParameters)
    }

    /**
     * The URL is used as given rather than joined to the base URI, but it still passes through the
     * pinning interceptor that createClient installs.
     */
    private suspend fun fetchResourceByUrl(dataSourceGateway: DataSourceGateway, authorizationTokenHolder: AuthorizationTokenHolder, bundleUrl: String): JsonObject = withContext(ioDispatcher) {
        val token = authorizationTokenHolder.freshAccessTokenForRequest()
        createClient(dataSourceGateway).use { it.get<JsonObject>(bundleUrl) {
            header(AUTHORIZATION_HEADER_NAME, authorizationHeaderValue(token))
        } }
    }

    /**
     * Groups pins by hostname pattern for createStandardClient. For example, two pins for
     * "*.h.org" and one for "a.com" give {"*.h.org": [p1, p2], "a.com": [p3]}. When pinning is not
     * enforced, the map is empty.
     */
    private fun getPinnedCertificates(dataSourceGateway: DataSourceGateway): Map<String, List<String>> {
        return if (dataSourceGateway.enforceCertPinning) {
            if (dataSourceGateway.certPins.isEmpty()) {
                // No pins configured: a placeholder pin that no certificate matches.
                mapOf(Pair(Url(dataSourceGateway.baseUri).host, listOf("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")))
            } else {
                val hostPinning: MutableMap<String, MutableList<String>> = mutableMapOf()

                dataSourceGateway.certPins.forEach { pin ->
                    val pins = hostPinning[pin.hostname_pattern]?.toMutableList() ?: emptyList<String>().toMutableList()
                    pins.add(pin.pin)
                    hostPinning[pin.hostname_pattern] = pins
                }
                hostPinning
            }
        } else emptyMap()
    }

    /**
     * Each caller closes the returned client after a single request, so configuration and
     * interceptors apply per call.
     */
    internal fun createClient(dataSourceGateway: DataSourceGateway): HttpClient {
        val httpClient = createStandardClient(getPinnedCertificates(dataSourceGateway))
            .config {
                // Accepts application/json+fhir and decodes bodies with kotlinx serialization into
                // the JsonObject type asked for at each call.
                install(JsonFeature) {
                    serializer = KotlinxSerializer()
                    accept(ContentType(ContentTypeApplication, ContentSubTypeJsonFhir))
                }
            }
        if (dataSourceGateway.enforceCertPinning) {
            // Only the configured patterns count here, so the single placeholder host added when
            // no pins exist is not part of this set.
            val pins = dataSourceGateway.certPins.map { it.hostname_pattern }.toSet()
            // Reject requests to hosts that have no configured pin.
            httpClient.requestPipeline.intercept(HttpRequestPipeline.Before) {
                val host = context.url.host
                val pinned = pins.any { pattern ->
                    if (pattern.startsWith("*.")) host.endsWith(pattern.removePrefix("*")) else host == pattern
                }
                // Throwing in the Before phase stops the request before it is sent, and the
                // exception reaches the caller of get.
                if (!pinned) throw IllegalStateException("No certificate pin for host $host")
            }
        }
        return httpClient
    }

    internal fun buildUrl(baseUri: String, paths: List<String>): Url {
        val builder = URLBuilder(baseUri)
        val basePathSegments = builder.encodedPath.split('/').filter { it.isNotEmpty() }
        return builder.path(basePathSegments + paths).build()
    }

    /**
     * Applies only when the gateway's sourceId is "quest"; every other source gets null.
     */
    internal fun getPatientParamsIfNeeded(dataSourceGateway: DataSourceGateway, authorizationTokenHolder: AuthorizationTokenHolder) =
        if (dataSourceGateway.sourceId == QUEST_SOURCE_ID) {
            // Takes the first "_profile=<value>" in the scope, where the value is word characters
            // and slashes. For example, scope "openid _profile=ab/c" yields ("_profile", "ab/c").
            // No match yields null, and no parameter is added.
            Regex("(_profile)=([\\w/\\d]+)").find(
                authorizationTokenHolder.scope
            )?.destructured
        } else {
            null
        }
}
