/*
 * Serializable wrapper for one JWT string, encoded under the key jwt.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.Serializable

@Serializable
data class VerifyRequest(val jwt: String)
