/*
 * Supplies the Android side of the platform declarations, mostly Base64 helpers built on
 * android.util.Base64.
 */
package org.dalnevio.commonpass

import android.os.Build
import android.util.Base64
import io.ktor.utils.io.charsets.encodeToByteArray
import java.nio.charset.Charset
import kotlin.text.Charsets

actual val osName: String = "android"
actual val osVersion: String = Build.VERSION.RELEASE
actual fun currentTimeMillis() = System.currentTimeMillis()
actual fun getAppUrl(): String = environment.googlePlayStoreUrl()
actual fun String.urlSafeBase64Encode(): String {
	// Encodes the UTF-8 bytes without padding or line breaks, using - and _ in place of + and /.
	return Base64.encodeToString(
		Charsets.UTF_8.newEncoder().encodeToByteArray(this),
		Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
	)
}

actual fun String.urlSafeBase64Decode(): String {
	// Decodes with the same flags the encoder uses; Base64.decode throws IllegalArgumentException
	// on malformed input.
	return String(
		this.toBase64ByteArray(Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)!!,
		Charset.defaultCharset()
	)
}

/**
 * The standard alphabet with padding, on one line.
 */
actual fun String.base64Encode(): String {
	return Base64.encodeToString(Charsets.UTF_8.newEncoder().encodeToByteArray(this), Base64.NO_WRAP)
}

actual fun String.base64Decode(): ByteArray {
	return toBase64ByteArray()
}

/**
 * The default flags read the standard alphabet, so base64Decode accepts what base64Encode writes.
 */
private fun String.toBase64ByteArray(flags: Int = Base64.DEFAULT) = Base64.decode(this, flags)

actual fun isNative() = false
