/*
 * Builds the Ktor HTTP client on an OkHttp engine, pinning certificates per host when asked,
 * decoding JSON leniently, giving up after 45 seconds and logging requests to Logcat.
 */
package org.dalnevio.commonpass

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import kotlinx.serialization.json.Json
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

internal fun createStandardClient(certificatePins: Map<String, List<String>> = mapOf()): HttpClient {
	val pinnerBuilder = CertificatePinner.Builder()
	// Each entry adds all of its pins for that hostname; with the default empty map the pinner has
	// no pins, so no host is pinned.
	certificatePins.forEach { (hostname, pins) ->
		pinnerBuilder.add(hostname, *pins.toTypedArray())
	}

	return HttpClient(OkHttp) {
		engine {
			preconfigured = OkHttpClient.Builder()
				.certificatePinner(pinnerBuilder.build())
				.build()
		}

		install(JsonFeature) {
			// Unknown keys are skipped and properties left at their defaults are not sent in
			// request bodies.
			serializer = KotlinxSerializer(Json {
				isLenient = true
				ignoreUnknownKeys = true
				encodeDefaults = false
			})
		}
		install(HttpTimeout) {
			val timeout = 45 * 1000L

			connectTimeoutMillis = timeout
			requestTimeoutMillis = timeout
			socketTimeoutMillis = timeout
		}

		install(Logging) {
			logger = object : Logger {
				override fun log(message: String) {
					Log.v("Network", message)
				}
			}
			level = LogLevel.INFO
		}
	}
}
