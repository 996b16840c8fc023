/*
 * Mirrors the repository's stream of passes of one type into passInfoLiveData. observePassInfo
 * collects flowAllPassesOfType in viewModelScope and posts each emitted list, so collection ends
 * when the view model is cleared.
 */
package org.dalnevio.commonpass.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import org.dalnevio.commonpass.models.PassInfoContainer
import org.dalnevio.commonpass.models.PassType
import org.dalnevio.commonpass.repos.PassRepo

class PassCardViewModel(private val passRepo: PassRepo) : ViewModel() {

    val passInfoLiveData = MutableLiveData<List<PassInfoContainer>>()

    /**
     * Each call starts another collector, and calls for different types all post into the same
     * LiveData.
     */
    fun observePassInfo(passType: PassType) {
        viewModelScope.launch {
            passRepo.flowAllPassesOfType(passType).collect {
                passInfoLiveData.postValue(it)
            }
        }
    }

}
