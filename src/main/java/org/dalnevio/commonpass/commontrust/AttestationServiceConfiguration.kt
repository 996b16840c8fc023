/*
 * Pairs the app identity used for attestation with the attestation service address.
 */
package org.dalnevio.commonpass.commontrust

import org.dalnevio.commonpass.commontrust.attestation.AttestationAppInfo

data class AttestationServiceConfiguration(
    val attestationAppInfo: AttestationAppInfo,
    val attestationServiceUri: String
)
