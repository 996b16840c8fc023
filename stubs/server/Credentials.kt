// Replacement servers (stubs/server): the labs' real issuers of OpenCerta documents, Hong Kong
// health certificates and Affinidi credentials, and the service behind Affinidi share links,
// cannot be had here. This file writes and reads those three kinds (formats: README, stubs/). Each
// carries the FHIR bundle of the lab's SMART Health Card and its issuer's ES256 signature (Tokens.kt).
package org.dalnevio.commonpass.stubs.server

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.util.Base64
import java.util.Properties
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** vc_flavor of each kind, as the app's handlers send it. */
internal const val OPENCERTA = "OpenCerta"
internal const val HK_HEALTH_CERT = "HKHealthCert"
internal const val AFFINIDI = "Affinidi"
internal val CREDENTIAL_KINDS = setOf(OPENCERTA, HK_HEALTH_CERT, AFFINIDI)

/** A credential as read: who it says issued it, its FHIR bundle (null if unreadable) and what its signature covers. */
internal class ReadCredential(
    val issuer: String, val bundle: JsonObject?, private val kid: String?, private val signed: String,
    private val signature: String, val jws: String? = null,
) {
    fun verifiesWith(key: ShcIssuer) = kid == key.kid && key.verifies(signed, signature)
}

internal class Credentials(private val server: StubServer) {
    /** Share id -> the shared Affinidi credential (JSON text), kept beside the issuer keys so a link saved in one run opens in the next. */
    private val sharedFile = File(server.tlsDir, "shared-credentials.properties")
    private val shared = Properties().apply { if (sharedFile.exists()) sharedFile.inputStream().use { load(it) } }
    private val shareHost get() = server.data.hosts.credentialShare

    /** [issuer]'s credential of [kind] for [bundle]: the OpenCerta document, the HK certificate text or an Affinidi share link. */
    fun issue(kind: String, issuer: ShcIssuer, bundle: JsonObject): String {
        if (kind == HK_HEALTH_CERT) {
            val payload = Base64.getEncoder().encodeToString(deflateRaw(bundle.toString().toByteArray()))
            return listOf("HKSARG", issuer.iss, issuer.kid, issuer.signature("HKSARG|${issuer.iss}|${issuer.kid}|$payload"), payload).joinToString("|")
        }
        val document = buildJsonObject {
            put("type", kind)
            put("issuer", issuer.iss)
            put("issued", isoSeconds(Instant.now()))
            putJsonObject("credentialSubject") { put("fhirBundle", bundle) }
        }
        val signed = JsonObject(document + ("proof" to buildJsonObject {
            put("alg", "ES256"); put("kid", issuer.kid); put("signature", issuer.signature(document.toString()))
        })).toString()
        if (kind == OPENCERTA) return signed
        val id = randomToken()
        synchronized(shared) {
            shared.setProperty(id, signed)
            if (sharedFile.absoluteFile.parentFile.isDirectory) sharedFile.outputStream().use { shared.store(it, "Replacement servers (stubs/server): shared credentials") }
        }
        return "https://$shareHost${if (server.port == 443) "" else ":${server.port}"}/v1/share/$id"
    }

    /** GET v1/share/{id} on the share host: the credential shared under that id. */
    fun share(call: Call, seg: List<String>): Boolean {
        if (seg.size != 3 || seg[0] != "v1" || seg[1] != "share") return false
        call.requireMethod("GET")
        val credential = shared.getProperty(seg[2]) ?: throw HttpError(404, errorList("2002", "Not found", "Nothing is shared under this link"))
        call.send(200, "application/json; charset=utf-8", credential.toByteArray())
        return true
    }

    /** The credential of [kind] in a QRScanSummary's verification_body; its signature is checked by the caller. */
    fun read(kind: String, body: String): ReadCredential = when (kind) {
        OPENCERTA -> document(kind, body)
        AFFINIDI -> document(kind, fetch(body))
        else -> hk(runCatching { (StubData.json.parseToJsonElement(body) as JsonObject).str("vc") }.getOrNull()
            ?: throw notRecognised("The verification body is not {\"vc\": certificate text}"))
    }

    /** HKSARG|issuer|kid|signature|payload: the signature covers the text without its own field. */
    private fun hk(text: String): ReadCredential {
        val f = text.trim().split('|')
        if (f.size != 5 || f[0] != "HKSARG") throw notRecognised("The certificate is not HKSARG|issuer|kid|signature|payload")
        val bundle = runCatching { StubData.json.parseToJsonElement(String(inflateRaw(Base64.getDecoder().decode(f[4])))) as JsonObject }.getOrNull()
        return ReadCredential(f[1], bundle, f[2], listOf(f[0], f[1], f[2], f[4]).joinToString("|"), f[3])
    }

    /** A signed JSON document: type, issuer, issued, credentialSubject.fhirBundle; proof signs the rest. */
    private fun document(kind: String, text: String): ReadCredential {
        val doc = runCatching { StubData.json.parseToJsonElement(text) as JsonObject }.getOrNull()
            ?: throw notRecognised("The $kind credential is not a JSON document")
        val proof = doc.obj("proof")
        val issuer = doc.str("issuer")
        if (doc.str("type") != kind || issuer == null || proof == null) throw notRecognised("The document is no signed $kind credential (type, issuer, proof)")
        return ReadCredential(issuer, doc.obj("credentialSubject")?.obj("fhirBundle"), proof.str("kid"),
            JsonObject(doc - "proof").toString(), proof.str("signature") ?: "")
    }

    /** Fetches a share link's credential, as the real service does; only links of the share host. */
    private fun fetch(link: String): String {
        val uri = runCatching { URI(link.trim()) }.getOrNull()
        if (uri?.scheme != "https" || uri.host?.lowercase() != shareHost) throw notRecognised("$link is not a share link of $shareHost")
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        if (connection.responseCode != 200) throw unprocessable("2511", "Credential not found", "$link answered ${connection.responseCode}: nothing is shared there")
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun notRecognised(description: String) = unprocessable("2504", "QR code not recognised", description)
}
