/*
 * Records which pieces of evidence a user has gathered and reports the first one still missing.
 */
package org.dalnevio.commonpass

import org.dalnevio.commonpass.commontrust.models.DataSourceGateway
import org.dalnevio.commonpass.commontrust.models.Lab
import org.dalnevio.commonpass.models.swagger.HealthRecordSummary

data class EvidenceChecklist(
    val userAlias: String = "DefaultUserAlias",
    val authorized: Boolean = false,
    val lab: Lab? = null,
    val dataSourceGateway: DataSourceGateway? = null,
    val healthRecordSummary: HealthRecordSummary? = null
) {

    /**
     * Check order sets priority: with neither lab nor gateway, NEEDS_LAB wins; authorization is
     * asked for only once both exist, and FULFILLED needs all four.
     */
    val nextRequirement: EvidenceCheckListRequirement
        get() = when {
            lab == null -> EvidenceCheckListRequirement.NEEDS_LAB
            dataSourceGateway == null -> EvidenceCheckListRequirement.NEEDS_GATEWAY
            authorized.not() -> EvidenceCheckListRequirement.NEEDS_AUTHORIZATION
            healthRecordSummary == null -> EvidenceCheckListRequirement.NEEDS_HEALTH_RECORD
            else -> EvidenceCheckListRequirement.FULFILLED
        }
}
