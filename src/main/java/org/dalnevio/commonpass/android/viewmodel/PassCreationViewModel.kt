/*
 * Turns a pass request given as JSON into a saved pass. createPass parses it into a
 * PreflightPassRequest and passes it to PassRepo.createPass. It reports InProgress, then either
 * Success with the returned string or Error, on resultLiveData.
 */
package org.dalnevio.commonpass.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import co.touchlab.kermit.Kermit

import kotlinx.coroutines.launch

import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest
import org.dalnevio.commonpass.repos.PassRepo

class PassCreationViewModel(
    private val passRepo: PassRepo,
    private val log: Kermit,
) : ViewModel() {

    val resultLiveData = MutableLiveData<CPResult<String>>()

    fun createPass(passRequestJson: String) {
        viewModelScope.launch {
            resultLiveData.postValue(CPResult.InProgress)

            // A parse failure is logged, posted as Error and ends the coroutine, so the repository
            // is never called with bad input.
            val request = try {
                PreflightPassRequest.createFromJson(passRequestJson)
            } catch (e: Exception) {
                log.e(e) { "Failed parsing policy" }
                resultLiveData.postValue(CPResult.Error(e))
                return@launch
            }

            try {
                // Repository exceptions are caught too, so after InProgress each call posts
                // exactly one Success or Error.
                resultLiveData.postValue(CPResult.Success(passRepo.createPass(request)))
            } catch (e: Exception) {
                log.e(e) { "Failed saving pass" }
                resultLiveData.postValue(CPResult.Error(e))
            }
        }
    }
}
