/*
 * Holds a response pairing an id with its Evidence list, serializable through
 * kotlinx.serialization.
 */
package org.dalnevio.commonpass.models.swagger.visitpass.responses

import kotlinx.serialization.Serializable
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence

@Serializable
data class EvidenceListResponse(
    val id: String,
    val evidence: List<Evidence>
)
