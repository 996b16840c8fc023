package org.dalnevio.commonpass.models

import kotlinx.serialization.json.Json

/**
 * Reads JSON from servers and web pages: keys this app does not know are skipped, and unquoted
 * strings are accepted.
 */
val LENIENT_JSON = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
