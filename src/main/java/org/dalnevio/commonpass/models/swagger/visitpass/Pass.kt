/*
 * Holds a visit pass in serialized form, carrying its issuing policy, the preflight request it
 * came from, validity times and a QR payload; every field has a default, so payloads missing any
 * key still decode.
 */
package org.dalnevio.commonpass.models.swagger.visitpass

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest

/**
 * Keys are snake_case through SerialName; isSample is read from and written as is_test, and
 * becomes false when that key is absent.
 */
@Serializable
data class Pass(
    val id: String? = null,
    val description: String? = null,
    @SerialName("pass_request_id") val passRequestId: String? = null,
    @SerialName("pass_request") val passRequest: PreflightPassRequest? = null,
    @SerialName("policy_short_code") val policyShortCode: String? = null,
    @SerialName("user_token") val userToken: String? = null,
    @SerialName("issued_on") val issuedOn: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
    @SerialName("valid_until_chrono_unit") val validUntilChronoUnit: String? = null,
    @SerialName("policy_id") val policyId: String? = null,
    @SerialName("qr_payload") val qrPayload: String? = null,
    @SerialName("is_test") val isSample: Boolean = false
)
