package org.dalnevio.commonpass

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

private const val URL_SAFE_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

/**
 * length characters from the URL-safe base64 alphabet (A-Z, a-z, 0-9, '-', '_'), drawn from
 * SecureRandom; null when no random source is available.
 */
fun generateUrlSafeRandomString(length: Int): String? {
    return try {
        val bytes = ByteArray((length * 3 + 3) / 4)
        SecureRandom().nextBytes(bytes)
        Base64.encodeToString(bytes, URL_SAFE_FLAGS).take(length)
    } catch (e: Exception) {
        null
    }
}

/**
 * The PKCE S256 code challenge: URL-safe base64, without padding, of the SHA-256 of the ASCII
 * text.
 */
fun sha256(text: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.US_ASCII))
    return Base64.encodeToString(digest, URL_SAFE_FLAGS)
}
