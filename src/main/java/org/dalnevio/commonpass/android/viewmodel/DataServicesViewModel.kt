/*
 * Gathers lab-related actions for the UI. It reads stored settings through SharedSettingsHelper,
 * gets the data-services URL from PassRepo, and parses evidence results. It hands lab fetching and
 * the choice of retrieval type to LabAuthorizationDelegate. fetchLabs is the only asynchronous
 * path, and it publishes InProgress and then the delegate's result on labsLiveData.
 */
package org.dalnevio.commonpass.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import co.touchlab.kermit.Kermit

import kotlinx.coroutines.launch

import org.dalnevio.commonpass.LabAuthorizationDelegate
import org.dalnevio.commonpass.LabRetrievalType
import org.dalnevio.commonpass.SharedSettingsHelper
import org.dalnevio.commonpass.commontrust.models.Lab
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.models.EvidenceResultData
import org.dalnevio.commonpass.models.swagger.visitpass.Policy
import org.dalnevio.commonpass.repos.PassRepo

class DataServicesViewModel(
    private val passRepo: PassRepo,
    private val sharedSettingsHelper: SharedSettingsHelper,
    private val labAuthorizationDelegate: LabAuthorizationDelegate,
    private val log: Kermit,
) : ViewModel() {

    val labsLiveData = MutableLiveData<CPResult<List<Lab>>>()

    fun getChdsUrl(): String {
        return passRepo.getChdsUrlWithCode()
    }

    fun confirmTermsAndServices() {
        // Returns normally only when the settings record the terms as approved. Otherwise the
        // exception is logged and then thrown to the caller.
        if (!sharedSettingsHelper.areTermsApproved()) {
            val e = RuntimeException("Terms of Use were not approved!")
            log.e(e) { "Terms of Use were not approved!" }
            throw e
        }
    }

    fun parseEvidenceResult(data: String): EvidenceResultData? {
        var result: EvidenceResultData? = null
        // A parse failure is logged and leaves result null, so a null return means the data could
        // not be parsed.
        try {
            result = EvidenceResultData.parseEvidenceResultData(data)
        } catch (e: Exception) {
            log.e(e) { "Unable To Parse Error Message" }
        }

        return result
    }

    fun fetchLabs(policyJson: String) {
        viewModelScope.launch {
            labsLiveData.postValue(CPResult.InProgress)

            // The lab code comes from stored settings, not from the caller, and only the policy is
            // supplied as JSON.
            val labCode = sharedSettingsHelper.getLabCode()
            val policy = Policy.createFromJson(policyJson)

            // The delegate already returns a CPResult, so its value is stored without further
            // wrapping.
            labsLiveData.value = labAuthorizationDelegate.performFetchLabsRequest(labCode, policy)
        }
    }

    fun getRetrievalType(labs: List<Lab>, vaccineExpected: Boolean): LabRetrievalType {
        return labAuthorizationDelegate.getRetrievalType(labs, vaccineExpected)
    }

}
