/*
 * Gets the version header by calling the API's hello endpoint and reading the client-codename
 * response header; any failure is logged and gives null.
 */
package org.dalnevio.commonpass

import co.touchlab.kermit.Kermit
import org.dalnevio.commonpass.ktor.CommonPassApi
import org.dalnevio.commonpass.repos.VersionHeaderGenerator

internal class TransformNetworkHeader(private val commonPassApi: CommonPassApi, private val log: Kermit?) :
	VersionHeaderGenerator {
	override suspend fun versionHeader(): String? {
		return try {
			commonPassApi.getHello()?.headers?.get("client-codename")
		} catch (e: Exception) {
			log?.e(e) { "TransformNetworkHeader" }
			null
		}
	}
}
