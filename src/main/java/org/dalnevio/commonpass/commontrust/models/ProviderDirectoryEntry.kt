/*
 * Holds one provider's directory record as an immutable value that kotlinx.serialization encodes
 * and decodes, using the snake_case property names as the serialized keys.
 */
package org.dalnevio.commonpass.commontrust.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import org.dalnevio.commonpass.Date

@Serializable
data class ProviderDirectoryEntry(
    val identifier: String,
    val name: String,
    val description: String?,
    val logo_uri: String?,
    val thumbnail_logo_uri: String?,
    val client_id: String,
    val base_uri: String,
    val scope: String,
    val provider_type: String,
    val privacy_policy_uri: String?,
    val consent_message: String,
    val disclaimer_title: String?,
    val disclaimer_text: String?,
    @Contextual
    val created_date_time: Date,
    @Contextual
    val modified_date_time: Date,
    val visible: Boolean,
    val authentication_allowed: Boolean,
    val deactivated: Boolean,
    val clear_data: Boolean,
    @Contextual
    val invalidate_before_date: Date?,
    @Contextual
    val clear_data_before_date: Date?,
    val enforce_cert_pinning: Boolean,
    val cert_pins: List<ProviderCertPin>,
    val is_public_client: Boolean?,
    val passive_min_refresh_interval_seconds: Long,
    val active_min_refresh_interval_seconds: Long
)
