/*
 * Serializable wrapper for one token string; its JSON key matches the property name,
 * refresh_token.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refresh_token: String)
