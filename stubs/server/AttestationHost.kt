// Replacement servers (stubs/server): the real app attestation service cannot be had here. This
// file answers for its host: nonces, checking the device attestation (the SafetyNet stand-in's
// JWS must carry the nonce), tokens that verify, refresh and expire, the provider directory and
// client secrets of confidential lab clients, and the page the OAuth redirect URL points at.
package org.dalnevio.commonpass.stubs.server

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class AttestationHost(private val server: StubServer) {
    private val data get() = server.data
    private val tokens get() = server.tokens
    private val usedNonces = ConcurrentHashMap.newKeySet<String>()
    /** Refresh tokens already exchanged (jti); each may be used once. */
    private val spentRefresh = ConcurrentHashMap.newKeySet<String>()
    private val iss get() = "https://${data.hosts.attestation}"

    private fun fail(status: Int, error: String, description: String) = HttpError(status, buildJsonObject {
        put("error", error); put("error_description", description)
    })

    fun handle(call: Call, segments: List<String>): Boolean {
        // Paths come as v1/..., api/v1/... or v1/api/...: the version and api prefixes are dropped.
        var seg = segments
        repeat(2) { if (seg.firstOrNull() == "v1" || seg.firstOrNull() == "api") seg = seg.drop(1) }
        when {
            seg == listOf("attestation", "nonce") -> { call.requireMethod("POST"); nonce(call) }
            seg == listOf("attestation", "attest") -> { call.requireMethod("POST"); attest(call) }
            seg == listOf("auth", "token") -> { call.requireMethod("POST"); token(call) }
            seg == listOf("auth", "verify") || seg == listOf("verify") -> { call.requireMethod("POST"); verify(call) }
            seg == listOf("auth", "refresh") -> { call.requireMethod("POST"); refresh(call) }
            seg.size == 2 && seg[0] == "providers" -> { call.requireMethod("GET"); provider(call, seg[1]) }
            seg.size == 3 && seg[0] == "providers" && seg[2] == "client_secret" -> { call.requireMethod("GET"); clientSecret(call, seg[1]) }
            segments.size == 4 && segments[0] == "m" && segments[2] == "oauth" && segments[3] == "redirect" -> {
                call.requireMethod("GET")
                val ok = call.param("code") != null
                call.html(if (ok) 200 else 400, """<!DOCTYPE html><html><head><meta charset="utf-8"><title>Sign-in</title></head><body>
<h1>${if (ok) "Signed in" else "Sign-in failed"}</h1><p>${htmlEscape(if (ok) "Return to the app to continue." else (call.param("error_description") ?: call.param("error") ?: "No code was returned."))}</p>
</body></html>""")
            }
            else -> return false
        }
        return true
    }

    /** {app_id, app_version, app_build} -> {nonce_jwt}: a JWT whose string claim nonce is fresh. */
    private fun nonce(call: Call) {
        val body = call.jsonObjectBody()
        val appId = body.str("app_id") ?: throw fail(400, "invalid_request", "app_id is missing")
        val jwt = tokens.issue("nonce", data.settings.nonceTtl, mapOf(
            "iss" to iss, "nonce" to randomToken(24), "app_id" to appId,
            "app_version" to body.str("app_version"), "app_build" to body.str("app_build"),
        ))
        call.json(200, buildJsonObject { put("nonce_jwt", jwt) })
    }

    /**
     * {nonce_jwt, app_attestation_jwt} -> {attest_jwt}. The device attestation's payload must hold
     * nonce = base64 of the UTF-8 bytes of the nonce claim (what the app hands to SafetyNet), a
     * recent timestampMs, ctsProfileMatch and basicIntegrity; each nonce is used once.
     */
    private fun attest(call: Call) {
        val body = call.jsonObjectBody()
        val nonceClaims = tokens.verify(body.str("nonce_jwt"), "nonce")
            ?: throw fail(401, "invalid_nonce", "nonce_jwt was not issued by this service or has expired")
        val nonce = nonceClaims.str("nonce")!!
        val device = body.str("app_attestation_jwt")?.let(::jwsPayload)
            ?: throw fail(400, "invalid_request", "app_attestation_jwt is not a JWS")
        val attested = runCatching { device.str("nonce")?.let(::b64AnyDecode) }.getOrNull()
        if (attested == null || !attested.contentEquals(nonce.toByteArray(Charsets.UTF_8)))
            throw fail(401, "attestation_failed", "The attestation does not carry the nonce that was issued")
        if (!usedNonces.add(nonceClaims.str("jti")!!)) throw fail(401, "attestation_failed", "This nonce was already used")
        val stamp = (device["timestampMs"] as? JsonPrimitive)?.longOrNull
            ?: throw fail(401, "attestation_failed", "The attestation has no timestampMs")
        val issuedAt = ((nonceClaims["iat"] as JsonPrimitive).longOrNull ?: 0) * 1000
        val skew = data.settings.attestationClockSkew * 1000
        if (stamp < issuedAt - skew || stamp > System.currentTimeMillis() + skew)
            throw fail(401, "attestation_failed", "The attestation was not made after the nonce was issued")
        if (device.bool("ctsProfileMatch") != true || device.bool("basicIntegrity") != true)
            throw fail(401, "attestation_failed", "The device does not pass integrity checks")
        val apk = device.str("apkPackageName")
        if (data.settings.allowedApkPackages.isNotEmpty() && apk !in data.settings.allowedApkPackages)
            throw fail(401, "attestation_failed", "Package '$apk' is not allowed")
        val attest = tokens.issue("attest", data.settings.attestTtl, mapOf(
            "iss" to iss, "sub" to nonceClaims.str("app_id"), "app_version" to nonceClaims.str("app_version"), "apk" to apk,
        ))
        call.json(200, buildJsonObject { put("attest_jwt", attest) })
    }

    private fun pair(sub: String?): JsonObject = buildJsonObject {
        put("access_token", tokens.issue("access", data.settings.accessTtl, mapOf("iss" to iss, "sub" to sub)))
        put("refresh_token", tokens.issue("refresh", data.settings.refreshTtl, mapOf("iss" to iss, "sub" to sub)))
    }

    /** {attest_jwt} -> {access_token, refresh_token}. */
    private fun token(call: Call) {
        val claims = tokens.verify(call.jsonObjectBody().str("attest_jwt"), "attest")
            ?: throw fail(401, "invalid_grant", "attest_jwt was not issued by this service or has expired")
        call.json(200, pair(claims.str("sub")))
    }

    /** {jwt} -> {is_valid}: true for an unexpired token of this run that was not spent. */
    private fun verify(call: Call) {
        val claims = tokens.verify(call.jsonObjectBody().str("jwt"), "access", "refresh", "attest")
        val valid = claims != null && !(claims.str("typ") == "refresh" && claims.str("jti") in spentRefresh)
        call.json(200, buildJsonObject { put("is_valid", valid) })
    }

    /** {refresh_token} -> a new pair; the old refresh token is spent. */
    private fun refresh(call: Call) {
        val claims = tokens.verify(call.jsonObjectBody().str("refresh_token"), "refresh")
        if (claims == null || !spentRefresh.add(claims.str("jti")!!))
            throw fail(401, "invalid_grant", "refresh_token is not valid, has expired or was already used")
        call.json(200, pair(claims.str("sub")))
    }

    /** GET providers/{id} with the access token: the ProviderDirectoryEntry, every key present. */
    private fun provider(call: Call, id: String) {
        tokens.verify(call.bearer(), "access") ?: throw fail(401, "invalid_token", "A valid access token is needed")
        val p = data.provider(id) ?: throw fail(404, "not_found", "No provider '$id'")
        fun date(s: String?) = s?.let { parseInstant(it)?.let(::directoryDate) }
        call.json(200, buildJsonObject {
            put("identifier", p.identifier)
            put("name", p.name)
            put("description", p.description)
            put("logo_uri", p.logoUri)
            put("thumbnail_logo_uri", p.thumbnailLogoUri)
            put("client_id", p.clientId)
            put("base_uri", p.baseUri)
            put("scope", p.scope)
            put("provider_type", p.providerType)
            put("privacy_policy_uri", p.privacyPolicyUri)
            put("consent_message", p.consentMessage)
            put("disclaimer_title", p.disclaimerTitle)
            put("disclaimer_text", p.disclaimerText)
            put("created_date_time", date(p.created))
            put("modified_date_time", date(p.modified))
            put("visible", p.visible)
            put("authentication_allowed", p.authenticationAllowed)
            put("deactivated", p.deactivated)
            put("clear_data", p.clearData)
            put("invalidate_before_date", date(p.invalidateBeforeDate))
            put("clear_data_before_date", date(p.clearDataBeforeDate))
            put("enforce_cert_pinning", p.enforceCertPinning)
            putJsonArray("cert_pins") {
                p.certPins.forEach { add(buildJsonObject { put("hostname_pattern", it.hostname_pattern); put("pin", it.pin) }) }
            }
            put("is_public_client", p.isPublicClient)
            put("passive_min_refresh_interval_seconds", p.passiveMinRefresh)
            put("active_min_refresh_interval_seconds", p.activeMinRefresh)
        })
    }

    /** GET providers/{id}/client_secret with an attestation token: the secret of a confidential client. */
    private fun clientSecret(call: Call, id: String) {
        tokens.verify(call.bearer(), "attest") ?: throw fail(401, "invalid_token", "A valid attestation token is needed")
        val p = data.provider(id) ?: throw fail(404, "not_found", "No provider '$id'")
        val secret = p.clientSecret ?: throw fail(404, "not_found", "Provider '$id' is a public client and has no secret")
        call.json(200, buildJsonObject { put("identifier", p.identifier); put("client_id", p.clientId); put("client_secret", secret) })
    }
}
