/*
 * Holds the UI state for authorizing a lab and gathering its evidence, handing most steps to
 * LabAuthorizationDelegate or CommonTrustService. selectLab seeds evidenceChecklistLiveData. The
 * gateway fetch, authorization completion and markAsAuthorized steps read the stored checklist's
 * successData and replace it with the delegate's result, so they need selectLab to have run first.
 * Evidence requests, policy checks and debugging consent publish to their own LiveData, and clear
 * resets all of these except the authorizing flag.
 */
package org.dalnevio.commonpass.android.viewmodel

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Kermit
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.dalnevio.commonpass.EvidenceChecklist
import org.dalnevio.commonpass.EvidenceResult
import org.dalnevio.commonpass.LabAuthorizationDelegate
import org.dalnevio.commonpass.SharedSettingsHelper
import org.dalnevio.commonpass.commontrust.CommonTrustService
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.commontrust.auth.AuthorizationRequest
import org.dalnevio.commonpass.commontrust.auth.CommonTrustAuthorizationStatus
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway
import org.dalnevio.commonpass.commontrust.models.Lab
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.models.swagger.HealthRecordSummary
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Policy

class LabListViewModel(
    private val sharedSettingsHelper: SharedSettingsHelper,
    private val commonTrustService: CommonTrustService,
    internal val labAuthorizationDelegate: LabAuthorizationDelegate,
    internal val log: Kermit
): ViewModel() {
    /**
     * Shared checklist state: several methods read it and then overwrite it. A non-Success value
     * gives null successData, which those methods pass on to the delegate or, in markAsAuthorized,
     * skip.
     */
    val evidenceChecklistLiveData = MutableLiveData<CPResult<EvidenceChecklist>>()
    /**
     * True only while completeAuthorization waits on the delegate.
     */
    val authorizingLabLiveData = MutableLiveData(false)
    val evidenceListLiveData = MutableLiveData<CPResult<List<Evidence>>>()
    val evidenceSatisfactionLiveData = MutableLiveData<CPResult<EvidenceResult>>()
    val debuggingConsentLiveData = MutableLiveData<String>()

    fun selectLab(lab: Lab) {
        // Starts a new checklist built from just the lab, replacing whatever was stored.
        evidenceChecklistLiveData.value = CPResult.Success(EvidenceChecklist(lab = lab))
    }

    fun fetchDataSourceGateway(gatewayIdentifier: String) {
        viewModelScope.launch {
            // Passes the stored checklist, or null if none succeeded, and stores whatever the
            // delegate returns, failures included.
            evidenceChecklistLiveData.value = labAuthorizationDelegate.updateEvidenceChecklistWithDatasourceGateway(
                gatewayIdentifier,
                evidenceChecklistLiveData.value?.successData
            )
        }
    }

    fun checkAuthorizationStatus(): CommonTrustAuthorizationStatus {
        return commonTrustService.checkAuthorizationStatus()
    }

    /**
     * Runs the call under viewModelScope's context, so it uses that scope's dispatcher and is
     * cancelled along with the ViewModel.
     */
    suspend fun startAuthorization(dataSourceGateway: DataSourceGateway, userAlias: String): AuthorizationRequest = withContext(viewModelScope.coroutineContext) {
        commonTrustService.startAuthorization(dataSourceGateway, userAlias)
    }

    fun completeAuthorization(redirectUri: Uri) {
        log.d { "Redirecting with redirectUri: $redirectUri" }
        viewModelScope.launch {
            authorizingLabLiveData.value = true
            // The redirect URI reaches the delegate as a string, together with the stored
            // checklist.
            evidenceChecklistLiveData.value = labAuthorizationDelegate.updateEvidenceChecklistWithAuthorizationStatus(redirectUri.toString(), evidenceChecklistLiveData.value?.successData)
            authorizingLabLiveData.value = false
        }
    }

    fun markAsAuthorized() {
        // Does nothing unless a successful checklist is stored.
        evidenceChecklistLiveData.value?.successData?.let {
            evidenceChecklistLiveData.value = labAuthorizationDelegate.markAsAuthorized(it)
        }
    }

    fun fetchHealthRecord(evidenceChecklist: EvidenceChecklist) {
        viewModelScope.launch {
            // Works from the passed checklist rather than the stored one, but still replaces the
            // stored value with the result.
            evidenceChecklistLiveData.value = labAuthorizationDelegate.updateEvidenceChecklistWithHealthRecord(evidenceChecklist)
        }
    }

    fun requestEvidence(healthRecordSummary: HealthRecordSummary) {
        viewModelScope.launch {
            evidenceListLiveData.value = labAuthorizationDelegate.performEvidenceRequest(healthRecordSummary)
        }
    }

    fun checkPolicySatisfaction(policy: Policy, evidence: List<Evidence>) {
        viewModelScope.launch {
            evidenceSatisfactionLiveData.value = labAuthorizationDelegate.performPolicySatisfactionCheck(policy, evidence)
        }
    }

    fun consentToDebugging(somethingWentWrong: NotSatisfiedException.SomethingWentWrong) {
        viewModelScope.launch {
            // Fall back to the current checklist's health record summary when the error carries no JSON
            val evidenceJson = somethingWentWrong.jsonString
                ?: evidenceChecklistLiveData.value?.successData?.healthRecordSummary?.jsonString
            // Reached when neither the error nor the stored checklist carries JSON, for example
            // when no health record summary was fetched.
            if (evidenceJson == null) {
                log.e { "Could not Consent To Debugging, no lab and/or summary" }
                debuggingConsentLiveData.value = "Could not Consent To Debugging, no lab and/or summary"
                return@launch
            }
            // Publishes the delegate's returned message.
            debuggingConsentLiveData.value = labAuthorizationDelegate.consentToDebugging(evidenceJson)
        }
    }

    fun clear() {
        // Resets the result holders to None. debuggingConsentLiveData holds a plain String, so it
        // is nulled instead, and authorizingLabLiveData is left unchanged.
        evidenceChecklistLiveData.value = CPResult.None
        evidenceListLiveData.value = CPResult.None
        evidenceSatisfactionLiveData.value = CPResult.None
        debuggingConsentLiveData.value = null
    }
}
