/*
 * Stores an APIAuthState as UTF-8 JSON bytes under the key apiAuthState; nothing is written when
 * tokenStorage is null.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.json.Json

internal suspend fun AppAttestationServiceClient.saveAPIAuthState(apiAuthState: APIAuthState) {
    val encodedState = Json.encodeToString(APIAuthState.serializer(), apiAuthState)
    tokenStorage?.set("apiAuthState", encodedState.encodeToByteArray())
}
