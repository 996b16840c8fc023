/*
 * Serializable app identity carrying an id, a version string and an integer build number under
 * snake_case JSON keys.
 */
package org.dalnevio.commonpass.commontrust.attestation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing team_id key yields null.
 */
@Serializable
data class AttestationAppInfo(
    @SerialName("app_id") val applicationId: String,
    @SerialName("app_version") val applicationVersion: String,
    @SerialName("app_build") val applicationBuild: Int,
    @SerialName("team_id") val teamId: String? = null,
)
