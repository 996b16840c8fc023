/*
 * Declares the values each platform must supply, and builds the service base URLs from the
 * environment's server name.
 */
package org.dalnevio.commonpass

const val UNUSED_IOS_ONLY = "unused"

expect val osName: String
expect val osVersion: String
expect fun currentTimeMillis(): Long
expect fun isNative(): Boolean
expect fun getAppUrl(): String
expect fun String.urlSafeBase64Encode(): String
expect fun String.urlSafeBase64Decode(): String
expect fun String.base64Encode(): String
expect fun String.base64Decode(): ByteArray

/**
 * These are getters, so each read rebuilds the URL from environment.commonPassServer() and follows
 * any change to it.
 */
val cpPolicyUrl get() = "https://policy-${environment.commonPassServer()}/"
val cpPassUrl get() = "https://pass-${environment.commonPassServer()}/"
val cpChdsUrl get() = "https://chdscollector-${environment.commonPassServer()}/"
val assemblersUrl get() = "https://assemblers-${environment.commonPassServer()}/"
fun getCpChdsWithCode(code: String) = "${cpChdsUrl}v2/?invitation_code=$code"
