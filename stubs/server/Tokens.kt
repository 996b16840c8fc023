// Replacement servers (stubs/server): the real servers cannot be had here. This file holds what
// they share: base64url, JSON Web Tokens signed with a per-run HMAC secret (HS256), the credential
// signing keys of the lab issuers (ES256, kept between runs by StubServer), raw DEFLATE, and the
// date formats the app parses.
package org.dalnevio.commonpass.stubs.server

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.zip.Deflater
import java.util.zip.Inflater
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal val random = SecureRandom()

internal fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
internal fun b64urlDecode(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trim().trimEnd('='))

/** Standard or URL-safe alphabet, with or without padding. */
internal fun b64AnyDecode(s: String): ByteArray {
    val t = s.trim().trimEnd('=')
    return if (t.contains('-') || t.contains('_')) Base64.getUrlDecoder().decode(t) else Base64.getDecoder().decode(
        t + "=".repeat((4 - t.length % 4) % 4)
    )
}

internal fun randomToken(bytes: Int = 32): String = ByteArray(bytes).also { random.nextBytes(it) }.let(::b64url)
internal fun newId(): String = UUID.randomUUID().toString()
internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
internal fun nowSeconds(): Long = Instant.now().epochSecond

/** Payload of a compact JWS, without checking its signature; null when it is not one. */
internal fun jwsPayload(jws: String): JsonObject? = runCatching {
    val parts = jws.trim().split('.')
    if (parts.size != 3) return null
    StubData.json.parseToJsonElement(String(b64urlDecode(parts[1]), Charsets.UTF_8)).jsonObject
}.getOrNull()

/**
 * JWTs signed with HS256 under a secret made at start, so tokens of an earlier run never verify.
 * Each carries typ (what it is for), iat, exp and jti.
 */
internal class Hs256Tokens {
    private val secret = ByteArray(32).also { random.nextBytes(it) }

    private fun mac(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    fun issue(typ: String, ttlSeconds: Long, claims: Map<String, String?> = emptyMap()): String {
        val now = nowSeconds()
        val header = b64url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = buildJsonObject {
            claims.forEach { (k, v) -> if (v != null) put(k, v) }
            put("typ", typ)
            put("iat", now)
            put("exp", now + ttlSeconds)
            put("jti", newId())
        }
        val body = header + "." + b64url(payload.toString().toByteArray())
        return body + "." + b64url(mac(body))
    }

    /** Short keyed tag of some text (for links that must not be forged). */
    fun tag(data: String): String = b64url(mac(data)).take(22)

    /** Claims of a token this run signed, of one of the given types and not expired; else null. */
    fun verify(token: String?, vararg types: String): JsonObject? {
        val parts = token?.trim()?.split('.') ?: return null
        if (parts.size != 3) return null
        val expected = mac(parts[0] + "." + parts[1])
        val given = runCatching { b64urlDecode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(expected, given)) return null
        val claims = jwsPayload(token) ?: return null
        val exp = (claims["exp"] as? JsonPrimitive)?.longOrNull ?: return null
        if (exp <= nowSeconds()) return null
        if (types.isNotEmpty() && claims.str("typ") !in types) return null
        return claims
    }
}

/**
 * A credential issuer of a lab: an ES256 key pair (made at start, or kept from an earlier run),
 * its JWK set, and compact JWS with a raw-DEFLATE-compressed payload ("zip":"DEF") for SMART Health
 * Cards; plain signatures for the other kinds (Credentials.kt).
 */
internal class ShcIssuer(val iss: String, saved: String? = null) {
    private val keyPair: KeyPair = saved?.let(::keyPairOf) ?: KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"), random)
    }.generateKeyPair()
    /** The key pair as text (PKCS#8 and X.509, base64url), to keep it between runs. */
    val saved: String get() = b64url(keyPair.private.encoded) + "." + b64url(keyPair.public.encoded)
    private val publicKey = keyPair.public as ECPublicKey
    private val x = coordinate(publicKey.w.affineX)
    private val y = coordinate(publicKey.w.affineY)
    /** RFC 7638 thumbprint. */
    val kid: String = b64url(sha256("""{"crv":"P-256","kty":"EC","x":"$x","y":"$y"}""".toByteArray()))

    fun jwks(): JsonObject = StubData.json.parseToJsonElement(
        """{"keys":[{"kty":"EC","kid":"$kid","use":"sig","alg":"ES256","crv":"P-256","x":"$x","y":"$y"}]}"""
    ).jsonObject

    fun sign(payload: JsonObject): String {
        val header = b64url("""{"zip":"DEF","alg":"ES256","kid":"$kid"}""".toByteArray())
        val body = header + "." + b64url(deflateRaw(payload.toString().toByteArray()))
        return body + "." + signature(body)
    }

    /** ES256 signature (base64url) of [text]'s UTF-8 bytes: signs SMART Health Cards and the lab's other credential kinds. */
    fun signature(text: String): String = b64url(Signature.getInstance("SHA256withECDSAinP1363Format").apply {
        initSign(keyPair.private); update(text.toByteArray())
    }.sign())

    fun verifies(text: String, signature: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSAinP1363Format").apply {
            initVerify(publicKey); update(text.toByteArray())
        }.verify(b64urlDecode(signature))
    }.getOrDefault(false)

    private fun keyPairOf(text: String): KeyPair? = runCatching {
        val (pkcs8, x509) = text.split('.')
        val factory = KeyFactory.getInstance("EC")
        KeyPair(factory.generatePublic(X509EncodedKeySpec(b64urlDecode(x509))), factory.generatePrivate(PKCS8EncodedKeySpec(b64urlDecode(pkcs8))))
    }.getOrNull()

    private fun coordinate(v: BigInteger): String {
        val raw = v.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return b64url(ByteArray(32 - raw.size) + raw)
    }
}

internal fun deflateRaw(data: ByteArray): ByteArray {
    val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
    deflater.setInput(data); deflater.finish()
    val out = ByteArrayOutputStream()
    val buf = ByteArray(4096)
    while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf))
    deflater.end()
    return out.toByteArray()
}

internal fun inflateRaw(data: ByteArray): ByteArray {
    val inflater = Inflater(true)
    // With nowrap the inflater may want one byte past the stream.
    inflater.setInput(data + 0)
    val out = ByteArrayOutputStream()
    val buf = ByteArray(4096)
    while (!inflater.finished()) {
        val n = inflater.inflate(buf)
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
        out.write(buf, 0, n)
    }
    val done = inflater.finished()
    inflater.end()
    if (!done) throw IllegalArgumentException("truncated DEFLATE data")
    return out.toByteArray()
}

// Date formats, always in UTC.
private val UTC = ZoneOffset.UTC
/** Evidence timestamps and dates of facts (yyyy-MM-dd'T'HH:mm:ssXXX), also FHIR dateTime. */
internal fun isoSeconds(i: Instant): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(UTC).format(i)
/** Pass issued_on (yyyy-MM-dd'T'HH:mm:ss.SSSSSSX). */
internal fun passIssued(i: Instant): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSX").withZone(UTC).format(i)
/** Pass valid_until (yyyy-MM-dd'T'HH:mm:ssX). */
internal fun passValidUntil(i: Instant): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX").withZone(UTC).format(i)
/** Provider directory dates (yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX). */
internal fun directoryDate(i: Instant): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX").withZone(UTC).format(i)

/** FHIR date, dateTime or instant; a date alone is taken as midnight UTC. */
internal fun parseInstant(s: String?): Instant? {
    if (s.isNullOrBlank()) return null
    return runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s).toInstant(UTC) }.getOrNull()
        ?: runCatching { LocalDate.parse(s).atStartOfDay(UTC).toInstant() }.getOrNull()
        ?: runCatching { LocalDate.parse(s.take(10)).atStartOfDay(UTC).toInstant() }.getOrNull()
}
