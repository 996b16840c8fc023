/*
 * Request body whose only field is serialized under its property name, attest_jwt.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticationRequest (
    val attest_jwt: String,
)
