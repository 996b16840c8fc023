/*
 * Carries the credential flavor, verification body and accepted issuer ids from a QR scan, and can
 * render them as JSON text.
 */
package org.dalnevio.commonpass.models.swagger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class QRScanSummary(
    @SerialName("vc_flavor")
    val vcFlavor: String,

    @SerialName("verification_body")
    val verificationBody: String,

    @SerialName("valid_issuer_ids")
    val validIssuerId: List<String>,
    ){
    val jsonString : String get() {
        return Json.encodeToJsonElement(serializer(), this).toString()
    }
}
