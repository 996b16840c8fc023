/*
 * Offers a lab-code check to the UI. getPolicy runs PassRepo.checkLabCode in viewModelScope and
 * publishes InProgress, then Success, on policyLiveData. recievedData resets that value once an
 * observer has handled it.
 */
package org.dalnevio.commonpass.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import co.touchlab.kermit.Kermit

import kotlinx.coroutines.launch

import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.repos.PassRepo

class CodeEntryViewModel(private val passRepo: PassRepo, private val log: Kermit) : ViewModel() {

    val policyLiveData = MutableLiveData<CPResult<PassRepo.LabCodeResult>>()

    fun getPolicy(code: String) {
        viewModelScope.launch {
            policyLiveData.value = CPResult.InProgress

            val result = passRepo.checkLabCode(code)
            policyLiveData.value = CPResult.Success(result)

            log.i { "LabCode Result: $result" }
        }
    }

    fun recievedData() {
        // Replacing the stored result with None stops a re-attached observer from getting the old
        // result again, because LiveData redelivers its latest value.
        policyLiveData.postValue(CPResult.None)
    }

    fun alreadyHasCode(): Boolean = passRepo.hasCode()
}
