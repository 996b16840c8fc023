/*
 * Describes one data source gateway and builds it from a provider directory entry by copying each
 * field across in constructor order. The companion factory turns directory data into this model.
 * It leaves sourceId null, so the caller must set it afterwards.
 */
package org.dalnevio.commonpass.commontrust.models

import org.dalnevio.commonpass.Date

data class DataSourceGateway(
    val identifier: String,
    val name: String,
    val description: String?,
    val logoUri: String?,
    val thumbnailLogoUri: String?,
    val clientId: String,
    val baseUri: String,
    val scope: String,
    val gatewayType: String,
    val privacyPolicyUri: String?,
    val consentMessage: String,
    val disclaimerTitle: String?,
    val disclaimerText: String?,
    val created: Date,
    val modified: Date,
    val visible: Boolean,
    val authenticationAllowed: Boolean,
    val enforceCertPinning: Boolean,
    val certPins: List<ProviderCertPin>,
    val isPublicClient: Boolean,
    val passiveMinRefreshIntervalInSeconds: Long,
    val activeMinRefreshIntervalInSeconds: Long
) {
    /**
     * Because this is declared in the body, it is left out of the data class's equals, hashCode,
     * copy and toString. Two gateways that differ only in sourceId compare equal, and copy()
     * resets it to null.
     */
    var sourceId: String? = null

    companion object {
        /**
         * Arguments are positional, so their order must match the constructor's. provider_type
         * fills gatewayType, and a null is_public_client becomes true.
         */
        fun fromProviderDirectoryEntry(providerDirectoryEntry: ProviderDirectoryEntry): DataSourceGateway {
            return DataSourceGateway(
                providerDirectoryEntry.identifier,
                providerDirectoryEntry.name,
                providerDirectoryEntry.description,
                providerDirectoryEntry.logo_uri,
                providerDirectoryEntry.thumbnail_logo_uri,
                providerDirectoryEntry.client_id,
                providerDirectoryEntry.base_uri,
                providerDirectoryEntry.scope,
                providerDirectoryEntry.provider_type,
                providerDirectoryEntry.privacy_policy_uri,
                providerDirectoryEntry.consent_message,
                providerDirectoryEntry.disclaimer_title,
                providerDirectoryEntry.disclaimer_text,
                providerDirectoryEntry.created_date_time,
                providerDirectoryEntry.modified_date_time,
                providerDirectoryEntry.visible,
                providerDirectoryEntry.authentication_allowed,
                providerDirectoryEntry.enforce_cert_pinning,
                providerDirectoryEntry.cert_pins,
                providerDirectoryEntry.is_public_client ?: true,
                providerDirectoryEntry.passive_min_refresh_interval_seconds,
                providerDirectoryEntry.active_min_refresh_interval_seconds
            )
        }
    }
}
