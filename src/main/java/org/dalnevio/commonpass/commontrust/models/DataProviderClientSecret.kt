package org.dalnevio.commonpass.commontrust.models

import kotlinx.serialization.Serializable

/**
 * Represents required authentication parameters for a data provider.
 *
 * @property identifier the associated data provider's identifier.
 * @property client_id the provided client_id for authentication
 * @property client_secret the provided client_secret for authentication
 */
@Serializable
data class DataProviderClientSecret(
    val identifier : String,
    val client_id : String,
    val client_secret : String
)
