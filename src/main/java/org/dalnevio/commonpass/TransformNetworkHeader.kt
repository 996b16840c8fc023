package org.dalnevio.commonpass

import co.touchlab.kermit.Kermit
import io.ktor.client.statement.HttpResponse
import org.dalnevio.commonpass.ktor.CommonPassApi
import org.dalnevio.commonpass.repos.VersionHeaderGenerator

internal class TransformNetworkHeader(private val commonPassApi: CommonPassApi, private val log: Kermit?) :
	VersionHeaderGenerator {
	/**
	 * Any exception yields null instead of propagating. A missing response or header also gives
	 * null.
	 */
	override suspend fun versionHeader(): String? {
		return try {
			val response: HttpResponse? = commonPassApi.getHello()
			response?.headers?.get("client-codename")
		} catch (e: Exception) {
			log?.e(e) { "TransformNetworkHeader" }
			null
		}
	}
}
