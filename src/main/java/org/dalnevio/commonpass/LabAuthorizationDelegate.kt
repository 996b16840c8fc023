/*
 * Wraps calls to the CommonPass API and the trust service so that a lab-evidence flow gets
 * CPResult values instead of exceptions. A caller first fetches labs and decides how records can
 * be retrieved. It then builds an EvidenceChecklist step by step through immutable copies: first
 * the data source gateway, then authorization, then the health record summary. That summary is
 * turned into evidence, and the evidence is checked against the policy. Most steps log a failure
 * and return it as an Error, usually wrapped in a LabAuthorizationException subtype.
 */
package org.dalnevio.commonpass

import co.touchlab.kermit.Kermit
import org.dalnevio.commonpass.commontrust.CommonTrustService
import org.dalnevio.commonpass.commontrust.auth.AuthorizationClientException
import org.dalnevio.commonpass.commontrust.fhir.CodeQueryParameters
import org.dalnevio.commonpass.commontrust.fhir.QueryParameters
import org.dalnevio.commonpass.commontrust.models.DataSourceType
import org.dalnevio.commonpass.commontrust.models.Lab
import org.dalnevio.commonpass.commontrust.models.RecordType
import org.dalnevio.commonpass.ktor.CommonPassApi
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.models.swagger.HealthRecordSummary
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Policy
import org.dalnevio.commonpass.models.swagger.visitpass.invitationCode
import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest
import org.dalnevio.commonpass.repos.PassRepo

class LabAuthorizationDelegate (
    private val commonPassApi: CommonPassApi,
    private val commonTrustService: CommonTrustService,
    private val passRepo: PassRepo,
    private val log: Kermit
) {

    /**
     * Scans every data source of every lab for the record type the policy wants. For example, with
     * vaccineExpected true, one lab with a VC_ISSUER vaccine source and another with a CH_DIRECT
     * vaccine source give ALL. An empty list, or sources only of the other record type, give NONE.
     */
    fun getRetrievalType(labs :List<Lab>, vaccineExpected: Boolean): LabRetrievalType {
        val type = if (vaccineExpected) RecordType.VACCINE else RecordType.TEST
        val vcStatusCapable = labs.any { lab ->
            lab.datasources.any { dataSource ->
                dataSource.type == DataSourceType.VC_ISSUER && dataSource.recordType == type
            }
        }
        val chDirectCapable = labs.any { lab ->
            lab.datasources.any { dataSource ->
                dataSource.type == DataSourceType.CH_DIRECT && dataSource.recordType == type
            }
        }

        return if (vcStatusCapable && chDirectCapable) {
            LabRetrievalType.ALL
        } else if (chDirectCapable) {
            LabRetrievalType.DIRECT
        } else if (vcStatusCapable) {
            LabRetrievalType.VC
        } else {
            LabRetrievalType.NONE
        }
    }

    /**
     * Labs are sorted by name before filtering, so the result keeps name order. Labs with no data
     * source of the wanted record type are dropped, and an empty list is still a Success.
     */
    suspend fun performFetchLabsRequest(labCode: String, policy: Policy): CPResult<List<Lab>> {
        return try {
            val type = if (policy.vaccineExpected) RecordType.VACCINE else RecordType.TEST

            val labsResult = commonPassApi.getLabs(labCode)
                .sortedBy { it.name }
                .filter { it.datasources.any { dataSource -> dataSource.recordType == type } }

            CPResult.Success(labsResult)
        } catch (e: Exception) {
            log.e(e) { "An error occurred fetching labs" }
            CPResult.Error(LabAuthorizationException.LabFetchException(e.message.orEmpty()))
        }
    }

    suspend fun updateEvidenceChecklistWithDatasourceGateway(
        gatewayIdentifier: String,
        evidenceChecklist: EvidenceChecklist?
    ): CPResult<EvidenceChecklist> {

        // A null checklist is rejected up front rather than inside the try, so it is never wrapped
        // as a GatewayFetchException.
        if (evidenceChecklist == null) return CPResult.Error(IllegalArgumentException("Evidence Checklist is null"))

        return try {
            val dataSourceGateway = commonTrustService.fetchDataSourceGateway(gatewayIdentifier)
            // The fetched gateway's sourceId is overwritten with the lab's sourceId, which becomes
            // null when the checklist has no lab.
            dataSourceGateway.sourceId = evidenceChecklist.lab?.sourceId

            // The input checklist is left unchanged, so callers must carry the returned copy into
            // the later steps.
            val updatedChecklist = evidenceChecklist.copy(dataSourceGateway = dataSourceGateway)
            log.d { "Gateway successfully copied into checklist...: $updatedChecklist" }
            CPResult.Success(updatedChecklist)
        } catch (e: Exception) {
            log.e(e) { "An error occurred fetching site with dataSource gateway: $e" }
            CPResult.Error(LabAuthorizationException.GatewayFetchException(e.message.orEmpty()))
        }
    }

    suspend fun updateEvidenceChecklistWithAuthorizationStatus(redirectUri: String, evidenceChecklist: EvidenceChecklist?): CPResult<EvidenceChecklist> {
        log.d { "Redirecting with redirectUri: $redirectUri" }
        if (evidenceChecklist == null) return CPResult.Error(IllegalArgumentException("Evidence Checklist is null"))
        // Complete the authorization flow, then mark the checklist as authorized.
        return try {
            // Authorization must complete before the checklist is marked. If completeAuthorization
            // throws, authorized stays as it was and an AuthorizationException is returned.
            commonTrustService.completeAuthorization(redirectUrlString = redirectUri)
            markAsAuthorized(evidenceChecklist)
        } catch (e: Exception) {
            log.e(e) {"Could not complete authorization, $e" }
            CPResult.Error(LabAuthorizationException.AuthorizationException(e.message.orEmpty()))
        }
    }

    /**
     * Cannot fail and only flips authorized to true on a copy.
     */
    fun markAsAuthorized(evidenceChecklist: EvidenceChecklist) : CPResult<EvidenceChecklist> {
        return CPResult.Success(evidenceChecklist.copy(authorized = true))
    }

    suspend fun updateEvidenceChecklistWithHealthRecord(evidenceChecklist: EvidenceChecklist?): CPResult<EvidenceChecklist> {
        val lab = evidenceChecklist?.lab
        val gateway = evidenceChecklist?.dataSourceGateway
        val alias = evidenceChecklist?.userAlias
        // The checklist, its lab, its gateway and its userAlias must all be set, so the gateway
        // step must already have filled dataSourceGateway.
        if (evidenceChecklist == null || lab == null || gateway == null || alias == null) return CPResult.Error(IllegalArgumentException("Arguments supplied to updateEvidenceWithHealthRecord cannot be nul"))


        return try {
            // LOINC code parameters are built only when the lab lists codes; otherwise codeParams
            // is passed as null.
            val codeQueryParameters = if (lab.loincCodes.isNotEmpty()) {
                val loincCodes = lab.loincCodes
                CodeQueryParameters("code", "http://loinc.org", loincCodes)
            } else {
                null
            }

            val queryParameters = QueryParameters(
                codeParams = codeQueryParameters
            )

            val healthRecordSummary = commonTrustService.fetchHealthRecordSummary(lab = lab, dataSourceGateway = gateway, userAlias = alias, queryParameters = queryParameters)

            CPResult.Success(evidenceChecklist.copy(healthRecordSummary = healthRecordSummary))

        } catch (e: Exception) {
            log.e(e) { "Something went wrong: $e" }
            e.printStackTrace()
            // A missing refresh token or a failed token refresh is returned as Success with
            // authorized reset to false, not as an Error. Every other failure becomes a
            // HealthRecordException.
            if (e is AuthorizationClientException.RefreshTokenMissing || e is AuthorizationClientException.TokenRefreshFailed) {
                CPResult.Success(evidenceChecklist.copy(authorized = false))
            } else {
                CPResult.Error(LabAuthorizationException.HealthRecordException(e.message.orEmpty()))
            }
        }
    }

    suspend fun performEvidenceRequest(healthRecordSummary: HealthRecordSummary): CPResult<List<Evidence>> {
        return try {
            val evidenceList = commonPassApi.requestEvidence(healthRecordSummary)
            CPResult.Success(evidenceList)
        } catch (e: Exception) {
            log.e(e){"Error requesting evidence: $e"}
            // Unlike the checklist steps, the caught exception is returned as is, not wrapped.
            CPResult.Error(e)
        }

    }

    suspend fun performPolicySatisfactionCheck(policy: Policy, evidence: List<Evidence>): CPResult<EvidenceResult> {
        return try {
            // The non-null assertion on invitationCode throws when it is missing. The catch below
            // turns that into an Error before any API call is made.
            val preflightPassRequest = PreflightPassRequest(
                policy.policyId,
                policy.intent.intentTemplateJson,
                evidence,
                policy.intent.invitationCode!!
            )
            val intentSatisfied = commonPassApi.checkPolicySatisfaction(
                preflightPassRequest
            )

            CPResult.Success(
                EvidenceResult(
                    satisfied = intentSatisfied,
                    passRequest = preflightPassRequest
                )
            )
        } catch (e: Exception) {
            log.e(e) {"Could not satisfy policy. Here is error: $e"}
            CPResult.Error(e)
        }
    }
    /**
     * Returns the API's string on success, but on failure returns the exception message or a fixed
     * fallback. The return type alone therefore does not show whether the call failed.
     */
    suspend fun consentToDebugging(summary: String): String {
        return try {
            commonPassApi.consentToDebugging(summary)
        } catch (e: Exception) {
            log.e(e) {"Could not consent to debugging. Here is error: $e"}
            e.message ?: "Could not consent"
        }
    }
}
