/*
 * Serializable body holding a single Boolean under the JSON key is_valid.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResponse(val is_valid: Boolean)
