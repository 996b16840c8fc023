/*
 * Pairs a hostname pattern with a pin string as a serializable record.
 */
package org.dalnevio.commonpass.commontrust.models

import kotlinx.serialization.Serializable

@Serializable
data class ProviderCertPin(
    val hostname_pattern: String,
    val pin: String
)
