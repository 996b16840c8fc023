/*
 * Groups the app id, OAuth redirect URI, attestation settings and a logging switch that defaults
 * to off.
 */
package org.dalnevio.commonpass.commontrust

data class CommonTrustServiceConfiguration(
    val appId: String,
    val commonTrustOAuthRedirectUri: String,
    val attestationServiceConfiguration: AttestationServiceConfiguration,
    val loggingEnabled: Boolean = false
)
