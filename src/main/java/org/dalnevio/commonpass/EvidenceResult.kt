/*
 * Bundles a satisfied flag with a preflight pass request.
 */
package org.dalnevio.commonpass

import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest

data class EvidenceResult(
    val satisfied: Boolean,
    val passRequest: PreflightPassRequest
)
