// Replacement servers (stubs/server): the labs' real SMART on FHIR servers cannot be had here.
// This file answers for every lab host named by a provider directory entry in data.json: FHIR
// metadata with the SMART oauth-uris extension, OAuth authorize (sign-in is a plain stand-in that
// approves at once) and token with PKCE, refresh tokens and Basic client authentication, Patient,
// Observation search with paging, DiagnosticReport, Immunization, SMART Health Card issuing
// ($health-cards-issue), the other credential kinds ($credential-issue) and the issuers' key sets.
package org.dalnevio.commonpass.stubs.server

import java.net.URI
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Routes each request by host: a path of an issuer's key set returns that issuer's JWKS, the OAuth
 * paths of a provider's host run authorize and token, and paths under the provider's basePath
 * serve FHIR resources built on the fly from the shared data. Authorize stores a one-time
 * CodeGrant in codes. Token removes that grant, checks the client, redirect_uri and PKCE, and
 * issues an access token through server.tokens. For offline_access or online_access it also stores
 * a single-use RefreshGrant. Every Patient, Observation, DiagnosticReport, Immunization and
 * issuing route first passes authorized, which verifies that token and its scope for the resource
 * type.
 */
private const val OAUTH_URIS = "http://fhir-registry.smarthealthit.org/StructureDefinition/oauth-uris"
private const val LOINC = "http://loinc.org"
private const val SNOMED = "http://snomed.info/sct"
private const val CVX = "http://hl7.org/fhir/sid/cvx"

internal class LabHosts(private val server: StubServer) {
    private val data get() = server.data
    private val tokens get() = server.tokens

    private class CodeGrant(
        val clientId: String, val redirectUri: String, val challenge: String, val method: String,
        val patient: String, val scope: String, val host: String, val expires: Long,
    )
    private class RefreshGrant(val clientId: String, val patient: String, val scope: String, val host: String, val expires: Long)

    private val codes = ConcurrentHashMap<String, CodeGrant>()
    private val refreshTokens = ConcurrentHashMap<String, RefreshGrant>()

    fun handle(call: Call, seg: List<String>): Boolean {
        server.issuers.values.firstOrNull { issuer ->
            val uri = URI(issuer.iss)
            uri.host == call.host && seg == (uri.path ?: "").split('/').filter { it.isNotEmpty() } + listOf(".well-known", "jwks.json")
        }?.let { issuer ->
            call.requireMethod("GET")
            call.json(200, issuer.jwks())
            return true
        }
        val provider = data.providerForHost(call.host) ?: return false
        when (seg) {
            listOf("oauth", "authorize") -> { call.requireMethod("GET"); authorize(call, provider); return true }
            listOf("oauth", "token") -> { call.requireMethod("POST"); token(call, provider); return true }
        }
        val base = provider.basePath.split('/').filter { it.isNotEmpty() }
        if (seg.size < base.size || seg.subList(0, base.size) != base) return false
        val rest = seg.drop(base.size)
        when {
            rest == listOf("metadata") -> { call.requireMethod("GET"); fhir(call, metadata(provider)) }
            rest == listOf(".well-known", "smart-configuration") -> { call.requireMethod("GET"); call.json(200, smartConfiguration(provider)) }
            rest.size == 2 && rest[0] == "Patient" -> {
                call.requireMethod("GET")
                val patient = authorized(call, provider, "Patient")
                if (rest[1] != patient.id) throw fhirError(403, "forbidden", "The access token is not for Patient/${rest[1]}")
                fhir(call, patientResource(provider, patient))
            }
            rest.size == 3 && rest[0] == "Patient" && rest[2] == "\$health-cards-issue" -> {
                call.requireMethod("POST")
                val patient = authorized(call, provider, "Patient")
                if (rest[1] != patient.id) throw fhirError(403, "forbidden", "The access token is not for Patient/${rest[1]}")
                fhir(call, issueHealthCards(call, provider, patient))
            }
            rest.size == 3 && rest[0] == "Patient" && rest[2] == "\$credential-issue" -> {
                call.requireMethod("POST")
                val patient = authorized(call, provider, "Patient")
                if (rest[1] != patient.id) throw fhirError(403, "forbidden", "The access token is not for Patient/${rest[1]}")
                fhir(call, issueCredential(call, provider, patient))
            }
            rest == listOf("Observation") -> {
                call.requireMethod("GET")
                val patient = authorized(call, provider, "Observation")
                if (!provider.observationSearch) throw fhirError(404, "not-supported", "Observation search is not supported here; search DiagnosticReport")
                fhir(call, observationSearch(call, provider, patient))
            }
            rest == listOf("DiagnosticReport") -> {
                call.requireMethod("GET")
                val patient = authorized(call, provider, "DiagnosticReport")
                checkPatientParam(call, patient)
                val reports = matching(call, patient).map { diagnosticReport(provider, patient, it) }
                fhir(call, bundle(provider, reports.size, reports.map { it to "match" }, selfLink(call, provider, "DiagnosticReport", patient) to null))
            }
            rest == listOf("Immunization") -> {
                call.requireMethod("GET")
                val patient = authorized(call, provider, "Immunization")
                checkPatientParam(call, patient)
                val list = patient.immunizations.map { immunization(provider, patient, it) }
                fhir(call, bundle(provider, list.size, list.map { it to "match" }, selfLink(call, provider, "Immunization", patient) to null))
            }
            rest.size == 2 && rest[0] in setOf("Observation", "DiagnosticReport", "Immunization") -> {
                call.requireMethod("GET")
                val patient = authorized(call, provider, rest[0])
                val found = when (rest[0]) {
                    "Observation" -> patient.observations.firstOrNull { it.id == rest[1] }?.let { observation(provider, patient, it) }
                    "DiagnosticReport" -> patient.observations.firstOrNull { "dr-" + it.id == rest[1] }?.let { diagnosticReport(provider, patient, it) }
                    else -> patient.immunizations.firstOrNull { it.id == rest[1] }?.let { immunization(provider, patient, it) }
                } ?: throw fhirError(404, "not-found", "${rest[0]}/${rest[1]} is not known for this patient")
                fhir(call, found)
            }
            else -> return false
        }
        return true
    }

    private fun fhir(call: Call, resource: JsonObject) {
        val accept = call.header("Accept") ?: ""
        val type = if (accept.contains("fhir+json") && !accept.contains("application/json")) "application/fhir+json" else "application/json"
        call.send(200, "$type; charset=utf-8", resource.toString().toByteArray())
    }

    private fun fhirError(status: Int, code: String, diagnostics: String, headers: Map<String, String> = emptyMap()) =
        HttpError(status, buildJsonObject {
            put("resourceType", "OperationOutcome")
            putJsonArray("issue") {
                add(buildJsonObject { put("severity", "error"); put("code", code); put("diagnostics", diagnostics) })
            }
        }, headers)

    // ---------------------------------------------------------------- discovery
    private fun authorizeUrl(p: ProviderDef) = "https://${p.host}/oauth/authorize"
    private fun tokenUrl(p: ProviderDef) = "https://${p.host}/oauth/token"

    private fun metadata(p: ProviderDef): JsonObject = buildJsonObject {
        put("resourceType", if (p.isDstu2) "Conformance" else "CapabilityStatement")
        put("status", "active")
        put("date", isoSeconds(Instant.now()))
        put("kind", "instance")
        put("fhirVersion", if (p.isDstu2) "1.0.2" else "4.0.1")
        putJsonArray("format") { add(JsonPrimitive("json")) }
        putJsonObject("implementation") { put("description", p.name); put("url", p.baseUri) }
        putJsonArray("rest") {
            add(buildJsonObject {
                put("mode", "server")
                putJsonObject("security") {
                    put("cors", true)
                    putJsonArray("service") {
                        add(buildJsonObject {
                            putJsonArray("coding") {
                                add(buildJsonObject {
                                    put("system", if (p.isDstu2) "http://hl7.org/fhir/restful-security-service"
                                        else "http://terminology.hl7.org/CodeSystem/restful-security-service")
                                    put("code", "SMART-on-FHIR")
                                })
                            }
                        })
                    }
                    putJsonArray("extension") {
                        add(buildJsonObject {
                            put("url", OAUTH_URIS)
                            putJsonArray("extension") {
                                add(buildJsonObject { put("url", "authorize"); put("valueUri", authorizeUrl(p)) })
                                add(buildJsonObject { put("url", "token"); put("valueUri", tokenUrl(p)) })
                            }
                        })
                    }
                }
                putJsonArray("resource") {
                    listOf("Patient" to false, "Observation" to p.observationSearch, "DiagnosticReport" to true, "Immunization" to true)
                        .forEach { (type, search) ->
                            add(buildJsonObject {
                                put("type", type)
                                putJsonArray("interaction") {
                                    add(buildJsonObject { put("code", "read") })
                                    if (search) add(buildJsonObject { put("code", "search-type") })
                                }
                            })
                        }
                }
            })
        }
    }

    private fun smartConfiguration(p: ProviderDef) = buildJsonObject {
        put("authorization_endpoint", authorizeUrl(p))
        put("token_endpoint", tokenUrl(p))
        putJsonArray("token_endpoint_auth_methods_supported") { add(JsonPrimitive("client_secret_basic")) }
        putJsonArray("grant_types_supported") { add(JsonPrimitive("authorization_code")); add(JsonPrimitive("refresh_token")) }
        putJsonArray("code_challenge_methods_supported") { add(JsonPrimitive("S256")) }
        putJsonArray("scopes_supported") { p.scope.split(' ').filter { it.isNotBlank() }.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("capabilities") {
            listOf("launch-standalone", "client-public", "client-confidential-symmetric", "context-standalone-patient", "permission-offline")
                .forEach { add(JsonPrimitive(it)) }
        }
    }

    // ---------------------------------------------------------------- OAuth
    /** Sign-in stand-in: approves at once and redirects to redirect_uri with code and state. */
    private fun authorize(call: Call, p: ProviderDef) {
        val clientId = call.param("client_id")
        val redirectUri = call.param("redirect_uri")
        if (clientId != p.clientId || redirectUri == null || redirectUri !in p.redirectUris) {
            call.html(400, "<!DOCTYPE html><html><body><h1>Sign-in refused</h1><p>" +
                htmlEscape(if (clientId != p.clientId) "Unknown client '${clientId ?: ""}'." else "redirect_uri '${redirectUri ?: ""}' is not registered.") +
                "</p></body></html>")
            return
        }
        val state = call.param("state")
        fun back(params: List<Pair<String, String?>>) {
            val all = params + ("state" to state)
            call.redirect(redirectUri + (if (redirectUri.contains('?')) "&" else "?") +
                all.filter { it.second != null }.joinToString("&") { "${it.first}=${urlEncode(it.second!!)}" })
        }
        fun error(code: String, description: String) = back(listOf("error" to code, "error_description" to description))

        if (call.param("response_type") != "code") return error("unsupported_response_type", "response_type must be code")
        if (p.deactivated || !p.authenticationAllowed) return error("access_denied", "${p.name} does not allow sign-in now")
        val aud = call.param("aud")
        if (aud == null || aud.trimEnd('/') != p.baseUri.trimEnd('/')) return error("invalid_request", "aud must be ${p.baseUri}")
        val challenge = call.param("code_challenge") ?: return error("invalid_request", "code_challenge is required (PKCE)")
        val method = call.param("code_challenge_method") ?: "plain"
        // A missing method counts as plain, as in RFC 7636, and plain is accepted here although
        // smart-configuration lists only S256; SMART App Launch has servers support S256 and not
        // plain, so a client sending plain passes this stub where such a server would refuse it.
        if (method != "S256" && method != "plain") return error("invalid_request", "code_challenge_method must be S256")
        val allowed = p.scope.split(' ').filter { it.isNotBlank() }.toSet()
        val scope = (call.param("scope") ?: "").split(' ').filter { it in allowed }.distinct().joinToString(" ")
        if (scope.isEmpty()) return error("invalid_scope", "None of the requested scopes is offered")
        val patients = data.patients.filter { it.provider == p.identifier }
        val hint = call.param("login_hint")
        // login_hint is taken as a patient id at this provider; without it, the provider's first
        // patient in data.json is signed in, with no user step at all.
        val patient = (if (hint != null) patients.firstOrNull { it.id == hint } else patients.firstOrNull())
            ?: return error("access_denied", "No patient account ${hint ?: ""} at ${p.name}")
        val code = randomToken()
        codes[code] = CodeGrant(p.clientId, redirectUri, challenge, method, patient.id, scope, p.host, nowSeconds() + data.settings.labCodeTtl)
        back(listOf("code" to code))
    }

    private fun oauthError(status: Int, error: String, description: String) = HttpError(status, buildJsonObject {
        put("error", error); put("error_description", description)
    }, if (status == 401) mapOf("WWW-Authenticate" to "Basic realm=\"token\"") else emptyMap())

    /** Client id and secret of a Basic header (base64 standard or URL-safe, padded or not; parts form-encoded). */
    private fun basic(call: Call): Pair<String, String>? {
        val value = call.header("Authorization")?.takeIf { it.startsWith("Basic ", ignoreCase = true) }?.substring(6)?.trim() ?: return null
        val text = runCatching { String(b64AnyDecode(value), Charsets.UTF_8) }.getOrNull() ?: return null
        if (!text.contains(':')) return null
        return java.net.URLDecoder.decode(text.substringBefore(':'), Charsets.UTF_8) to
            java.net.URLDecoder.decode(text.substringAfter(':'), Charsets.UTF_8)
    }

    private fun token(call: Call, p: ProviderDef) {
        val form = call.form()
        // A repeated form parameter is not rejected: the first value wins, whereas RFC 6749
        // forbids sending a request parameter more than once.
        fun f(name: String) = form[name]?.firstOrNull()
        val basic = basic(call)
        if (!p.isPublicClient) {
            if (basic == null || basic.first != p.clientId || basic.second != p.clientSecret)
                throw oauthError(401, "invalid_client", "${p.name} needs client authentication with its id and secret (HTTP Basic)")
        }
        val clientId = f("client_id") ?: basic?.first
        if (clientId != null && clientId != p.clientId) throw oauthError(401, "invalid_client", "Unknown client '$clientId'")
        when (f("grant_type")) {
            "authorization_code" -> {
                if (clientId == null) throw oauthError(401, "invalid_client", "client_id is missing")
                val grant = f("code")?.let { codes.remove(it) }
                    ?: throw oauthError(400, "invalid_grant", "The code is unknown or was already used")
                if (grant.expires < nowSeconds() || grant.host != p.host || grant.clientId != p.clientId)
                    throw oauthError(400, "invalid_grant", "The code has expired or was not issued to this client")
                if (f("redirect_uri") != grant.redirectUri) throw oauthError(400, "invalid_grant", "redirect_uri differs from the authorization request")
                val verifier = f("code_verifier") ?: throw oauthError(400, "invalid_grant", "code_verifier is missing (PKCE)")
                val ok = if (grant.method == "S256") b64url(sha256(verifier.toByteArray(Charsets.US_ASCII))) == grant.challenge.trimEnd('=')
                    else verifier == grant.challenge
                if (!ok) throw oauthError(400, "invalid_grant", "code_verifier does not match code_challenge (${grant.method})")
                call.json(200, tokenResponse(p, grant.patient, grant.scope))
            }
            "refresh_token" -> {
                val presented = f("refresh_token") ?: throw oauthError(400, "invalid_request", "refresh_token is missing")
                val grant = refreshTokens[presented] ?: throw oauthError(400, "invalid_grant", "The refresh token is unknown or was already used")
                if (grant.expires < nowSeconds() || grant.host != p.host || grant.clientId != p.clientId)
                    throw oauthError(400, "invalid_grant", "The refresh token has expired or was not issued to this client")
                val granted = grant.scope.split(' ').toSet()
                val asked = f("scope")?.split(' ')?.filter { it.isNotBlank() }
                if (asked != null && !granted.containsAll(asked)) throw oauthError(400, "invalid_scope", "A refresh cannot widen the scope")
                // Each refresh token is used once; the answer carries its successor.
                if (!refreshTokens.remove(presented, grant)) throw oauthError(400, "invalid_grant", "The refresh token was already used")
                call.json(200, tokenResponse(p, grant.patient, asked?.joinToString(" ") ?: grant.scope))
            }
            else -> throw oauthError(400, "unsupported_grant_type", "grant_type must be authorization_code or refresh_token")
        }
    }

    private fun tokenResponse(p: ProviderDef, patient: String, scope: String): JsonObject {
        val ttl = data.settings.labAccessTtl
        val access = tokens.issue("lab_access", ttl, mapOf(
            "iss" to "https://${p.host}", "aud" to p.baseUri, "sub" to patient, "patient" to patient,
            "scope" to scope, "client_id" to p.clientId, "host" to p.host,
        ))
        val scopes = scope.split(' ')
        val refresh = if ("offline_access" in scopes || "online_access" in scopes) randomToken().also {
            refreshTokens[it] = RefreshGrant(p.clientId, patient, scope, p.host, nowSeconds() + data.settings.labRefreshTtl)
        } else null
        return buildJsonObject {
            put("access_token", access)
            put("token_type", "Bearer")
            put("expires_in", ttl)
            put("scope", scope)
            put("patient", patient)
            if (refresh != null) put("refresh_token", refresh)
        }
    }

    /** The patient the bearer token was issued for, if its scope lets it read this resource type. */
    private fun authorized(call: Call, p: ProviderDef, type: String): PatientDef {
        val claims = tokens.verify(call.bearer(), "lab_access")
        if (claims == null || claims.str("host") != p.host) throw fhirError(401, "login", "A valid access token of ${p.name} is needed",
            mapOf("WWW-Authenticate" to "Bearer realm=\"${p.baseUri}\""))
        val scopes = (claims.str("scope") ?: "").split(' ')
        // Only a permission suffix of read, * or one starting with r grants reading, so
        // patient/Observation.rs passes but a SMART v2 scope such as patient/Observation.cruds,
        // which does include read, is refused here; user scopes reach only the token's own
        // patient.
        val readable = scopes.any { s ->
            val (ctx, rest) = s.substringBefore('/') to s.substringAfter('/', "")
            (ctx == "patient" || ctx == "user") && rest.substringBefore('.') in setOf("*", type) &&
                rest.substringAfter('.', "").let { it == "read" || it == "*" || it.startsWith("r") }
        }
        if (!readable) throw fhirError(403, "forbidden", "The token's scope does not allow reading $type")
        return data.patient(claims.str("patient")) ?: throw fhirError(404, "not-found", "Patient ${claims.str("patient")} is not known")
    }

    private fun checkPatientParam(call: Call, patient: PatientDef) {
        val asked = call.param("patient") ?: call.param("subject") ?: return
        if (asked.substringAfterLast('/') != patient.id) throw fhirError(403, "forbidden", "The access token is not for patient $asked")
    }

    // ---------------------------------------------------------------- search
    /** The patient's observations that match the code parameter (codes or system|code, comma separated), latest first. */
    private fun matching(call: Call, patient: PatientDef): List<ObservationDef> {
        // The system part of system|code is dropped, so a code matches under any system, unlike a
        // FHIR token search, where the system must match as well.
        val codes = call.param("code")?.split(',')?.map { it.substringAfter('|').trim() }?.filter { it.isNotEmpty() }
        return patient.observations.filter { codes == null || it.code in codes }
            .sortedByDescending { data.instantOf(it.date, it.daysAgo, it.time) }
    }

    private fun observationSearch(call: Call, p: ProviderDef, patient: PatientDef): JsonObject {
        checkPatientParam(call, patient)
        val all = matching(call, patient)
        val count = (call.param("_count")?.toIntOrNull() ?: data.settings.pageSize).coerceIn(1, 100)
        val offset = (call.param("_offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val page = all.drop(offset).take(count).map { observation(p, patient, it) to "match" }
        val included = if (p.searchIncludesImmunizations && offset == 0)
            patient.immunizations.map { immunization(p, patient, it) to "include" } else emptyList()
        fun link(off: Int) = "${p.baseUri}/Observation?patient=${urlEncode(patient.id)}" +
            (call.param("code")?.let { "&code=${urlEncode(it)}" } ?: "") + "&_count=$count&_offset=$off"
        return bundle(p, all.size, page + included,
            Pair(link(offset), if (offset + count < all.size) link(offset + count) else null))
    }

    private fun selfLink(call: Call, p: ProviderDef, type: String, patient: PatientDef) =
        "${p.baseUri}/$type?patient=${urlEncode(patient.id)}" + (call.param("code")?.let { "&code=${urlEncode(it)}" } ?: "")

    /** A searchset Bundle; links are the self link and the next page's link, if any. */
    private fun bundle(p: ProviderDef, total: Int, entries: List<Pair<JsonObject, String>>, links: Pair<String, String?>) =
        buildJsonObject {
            put("resourceType", "Bundle")
            put("id", newId())
            put("type", "searchset")
            put("total", total)
            putJsonArray("link") {
                add(buildJsonObject { put("relation", "self"); put("url", links.first) })
                links.second?.let { next -> add(buildJsonObject { put("relation", "next"); put("url", next) }) }
            }
            putJsonArray("entry") {
                entries.forEach { (resource, mode) ->
                    add(buildJsonObject {
                        put("fullUrl", "${p.baseUri}/${resource.str("resourceType")}/${resource.str("id")}")
                        put("resource", resource)
                        putJsonObject("search") { put("mode", mode) }
                    })
                }
            }
        }

    // ---------------------------------------------------------------- resources
    private fun lab(p: ProviderDef) = data.labForProvider(p)
    private fun performerName(p: ProviderDef) = lab(p)?.name ?: p.name

    private fun patientResource(p: ProviderDef, patient: PatientDef) = buildJsonObject {
        put("resourceType", "Patient")
        put("id", patient.id)
        patient.identifier?.let { id ->
            putJsonArray("identifier") {
                add(buildJsonObject {
                    putJsonObject("type") { put("text", id.label) }
                    put("system", id.system)
                    put("value", id.value)
                    putJsonObject("assigner") { put("display", id.assigner ?: performerName(p)) }
                })
            }
        }
        put("active", true)
        putJsonArray("name") {
            add(buildJsonObject {
                put("use", "official")
                if (p.isDstu2) putJsonArray("family") { add(JsonPrimitive(patient.family)) } else put("family", patient.family)
                putJsonArray("given") { patient.given.forEach { add(JsonPrimitive(it)) } }
            })
        }
        put("gender", patient.gender)
        put("birthDate", patient.birthDate)
        putJsonObject("managingOrganization") { put("display", performerName(p)) }
    }

    private fun category(p: ProviderDef) = buildJsonObject {
        putJsonArray("coding") {
            add(buildJsonObject {
                put("system", if (p.isDstu2) "http://hl7.org/fhir/observation-category" else "http://terminology.hl7.org/CodeSystem/observation-category")
                put("code", "laboratory")
            })
        }
    }

    private fun observation(p: ProviderDef, patient: PatientDef, o: ObservationDef) = buildJsonObject {
        val test = data.testCodes[o.code]
        val result = data.resultCodes[o.resultCode]
        val taken = data.instantOf(o.date, o.daysAgo, o.time)
        put("resourceType", "Observation")
        put("id", o.id)
        put("status", "final")
        if (p.isDstu2) put("category", category(p)) else putJsonArray("category") { add(category(p)) }
        putJsonObject("code") {
            putJsonArray("coding") { add(buildJsonObject { put("system", LOINC); put("code", o.code); put("display", test?.display) }) }
            put("text", test?.display)
        }
        putJsonObject("subject") { put("reference", "Patient/${patient.id}"); put("display", patient.fullName) }
        put("effectiveDateTime", isoSeconds(taken))
        put("issued", isoSeconds(minOf(taken.plusSeconds(6 * 3600), Instant.now())))
        putJsonArray("performer") { add(buildJsonObject { put("display", performerName(p)) }) }
        putJsonObject("valueCodeableConcept") {
            putJsonArray("coding") { add(buildJsonObject { put("system", SNOMED); put("code", o.resultCode); put("display", result?.display) }) }
            put("text", result?.display)
        }
        o.method?.let { m -> putJsonObject("method") { put("text", m) } }
    }

    private fun diagnosticReport(p: ProviderDef, patient: PatientDef, o: ObservationDef) = buildJsonObject {
        val taken = data.instantOf(o.date, o.daysAgo, o.time)
        put("resourceType", "DiagnosticReport")
        put("id", "dr-" + o.id)
        put("status", "final")
        if (p.isDstu2) put("category", category(p)) else putJsonArray("category") { add(category(p)) }
        putJsonObject("code") {
            putJsonArray("coding") { add(buildJsonObject { put("system", LOINC); put("code", o.code); put("display", data.testCodes[o.code]?.display) }) }
            put("text", "SARS-CoV-2 test report")
        }
        putJsonObject("subject") { put("reference", "Patient/${patient.id}") }
        put("effectiveDateTime", isoSeconds(taken))
        put("issued", isoSeconds(minOf(taken.plusSeconds(6 * 3600), Instant.now())))
        val performer = buildJsonObject { put("display", performerName(p)) }
        if (p.isDstu2) put("performer", performer) else putJsonArray("performer") { add(performer) }
        putJsonArray("result") { add(buildJsonObject { put("reference", "${p.baseUri}/Observation/${o.id}") }) }
    }

    private fun immunization(p: ProviderDef, patient: PatientDef, i: ImmunizationDef) = buildJsonObject {
        val vaccine = data.vaccineCodes[i.cvx]
        val given = isoSeconds(data.instantOf(i.date, i.daysAgo, i.time))
        put("resourceType", "Immunization")
        put("id", i.id)
        put("status", "completed")
        putJsonObject("vaccineCode") {
            putJsonArray("coding") { add(buildJsonObject { put("system", CVX); put("code", i.cvx); put("display", vaccine?.display) }) }
            put("text", vaccine?.tradeName)
        }
        putJsonObject("patient") { put("reference", "Patient/${patient.id}") }
        if (p.isDstu2) {
            put("date", given); put("wasNotGiven", false); put("reported", false)
            putJsonObject("performer") { put("display", performerName(p)) }
        } else {
            put("occurrenceDateTime", given); put("primarySource", true)
            putJsonArray("performer") { add(buildJsonObject { putJsonObject("actor") { put("display", performerName(p)) } }) }
        }
        put("lotNumber", i.lot)
    }

    // ---------------------------------------------------------------- SMART Health Cards
    /**
     * POST Patient/{id}/$health-cards-issue: one card per credential type asked for
     * (https://smarthealth.cards#immunization and/or #laboratory; both when none is named).
     */
    private fun issueHealthCards(call: Call, p: ProviderDef, patient: PatientDef): JsonObject {
        val issuer = lab(p)?.vcIssuer?.let { server.issuers[it] }
            ?: throw fhirError(404, "not-supported", "${p.name} does not issue SMART Health Cards")
        val asked = runCatching { call.jsonObjectBody() }.getOrNull()?.objects("parameter").orEmpty()
            .filter { it.str("name") == "credentialType" }.mapNotNull { it.str("valueUri") ?: it.str("valueString") }
        fun wants(kind: String) = asked.isEmpty() || asked.any { it.endsWith("#$kind") }
        val cards = mutableListOf<String>()
        if (wants("immunization") && patient.immunizations.isNotEmpty())
            cards += card(issuer, patient, "immunization", patient.immunizations.map { shcImmunization(p, it) })
        if (wants("laboratory") && patient.observations.isNotEmpty())
            cards += card(issuer, patient, "laboratory", patient.observations.map { shcObservation(p, it) })
        return buildJsonObject {
            put("resourceType", "Parameters")
            putJsonArray("parameter") {
                cards.forEach { add(buildJsonObject { put("name", "verifiableCredential"); put("valueString", it) }) }
            }
        }
    }

    private fun card(issuer: ShcIssuer, patient: PatientDef, kind: String, resources: List<JsonObject>): String =
        issuer.sign(buildJsonObject {
            put("iss", issuer.iss)
            put("nbf", nowSeconds())
            putJsonObject("vc") {
                putJsonArray("type") {
                    listOf("health-card", kind, "covid19").forEach { add(JsonPrimitive("https://smarthealth.cards#$it")) }
                }
                putJsonObject("credentialSubject") {
                    put("fhirVersion", "4.0.1")
                    put("fhirBundle", cardBundle(patient, resources))
                }
            }
        })

    /** The FHIR bundle a card carries: the patient (name, birth date) and the records. */
    private fun cardBundle(patient: PatientDef, resources: List<JsonObject>) = buildJsonObject {
        put("resourceType", "Bundle")
        put("type", "collection")
        putJsonArray("entry") {
            add(buildJsonObject {
                put("fullUrl", "resource:0")
                putJsonObject("resource") {
                    put("resourceType", "Patient")
                    putJsonArray("name") {
                        add(buildJsonObject {
                            put("family", patient.family)
                            putJsonArray("given") { patient.given.forEach { add(JsonPrimitive(it)) } }
                        })
                    }
                    put("birthDate", patient.birthDate)
                }
            })
            resources.forEachIndexed { i, r ->
                add(buildJsonObject { put("fullUrl", "resource:${i + 1}"); put("resource", r) })
            }
        }
    }

    /**
     * POST Patient/{id}/$credential-issue with parameter kind (OpenCerta, HKHealthCert or Affinidi):
     * the patient's records as one credential of that kind (Credentials.kt), in parameter credential.
     */
    private fun issueCredential(call: Call, p: ProviderDef, patient: PatientDef): JsonObject {
        val kind = runCatching { call.jsonObjectBody() }.getOrNull()?.objects("parameter").orEmpty()
            .firstOrNull { it.str("name") == "kind" }?.let { it.str("valueCode") ?: it.str("valueString") } ?: ""
        val issuer = lab(p)?.credentialIssuers?.get(kind)?.let { server.issuers[it] }
            ?: throw fhirError(404, "not-supported", "${p.name} does not issue credentials of kind '$kind'")
        val resources = patient.immunizations.map { shcImmunization(p, it) } + patient.observations.map { shcObservation(p, it) }
        return buildJsonObject {
            put("resourceType", "Parameters")
            putJsonArray("parameter") {
                add(buildJsonObject { put("name", "credential"); put("valueString", server.credentials.issue(kind, issuer, cardBundle(patient, resources))) })
            }
        }
    }

    private fun shcImmunization(p: ProviderDef, i: ImmunizationDef) = buildJsonObject {
        put("resourceType", "Immunization")
        put("status", "completed")
        putJsonObject("vaccineCode") { putJsonArray("coding") { add(buildJsonObject { put("system", CVX); put("code", i.cvx) }) } }
        putJsonObject("patient") { put("reference", "resource:0") }
        put("occurrenceDateTime", isoSeconds(data.instantOf(i.date, i.daysAgo, i.time)).take(10))
        putJsonArray("performer") { add(buildJsonObject { putJsonObject("actor") { put("display", performerName(p)) } }) }
        put("lotNumber", i.lot)
    }

    private fun shcObservation(p: ProviderDef, o: ObservationDef) = buildJsonObject {
        put("resourceType", "Observation")
        put("status", "final")
        putJsonObject("code") { putJsonArray("coding") { add(buildJsonObject { put("system", LOINC); put("code", o.code) }) } }
        putJsonObject("subject") { put("reference", "resource:0") }
        put("effectiveDateTime", isoSeconds(data.instantOf(o.date, o.daysAgo, o.time)))
        putJsonArray("performer") { add(buildJsonObject { put("display", performerName(p)) }) }
        putJsonObject("valueCodeableConcept") { putJsonArray("coding") { add(buildJsonObject { put("system", SNOMED); put("code", o.resultCode) }) } }
    }
}
