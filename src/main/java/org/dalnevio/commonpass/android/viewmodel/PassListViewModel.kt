/*
 * Backs a pass list screen: it copies every list from the pass repository's flow into passLiveData
 * and deletes passes in the background. It also passes terms, onboarding and version-update flags
 * through to shared settings. Collection starts when the view model is built and stops when
 * viewModelScope is cancelled.
 */
package org.dalnevio.commonpass.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.dalnevio.commonpass.SharedSettingsHelper
import org.dalnevio.commonpass.models.PassInfoContainer
import org.dalnevio.commonpass.repos.AppInfoRepo
import org.dalnevio.commonpass.repos.PassRepo

class PassListViewModel(
    private val passRepo: PassRepo,
    private val appInfoRepo: AppInfoRepo,
    private val sharedSettingsHelper: SharedSettingsHelper,
) : ViewModel() {

    /**
     * Filled with postValue, so several lists posted before the main thread runs can reach
     * observers only as the latest one.
     */
    val passLiveData = MutableLiveData<List<PassInfoContainer>>()

    init {
        observePasses();
    }

    private fun observePasses(){
        viewModelScope.launch {
            passRepo.flowAllPassess().collect { item ->
                passLiveData.postValue(item)
            }
        }
    }

    fun getTermsIfNeeded(): Pair<String,String>? {
        return sharedSettingsHelper.getNewAgreements();
    }

    fun acceptTerms(){
        sharedSettingsHelper.setTermsApproved()
    }

    /**
     * Returns at once, and callers get no completion or error signal from the deletion.
     */
    fun deletePass(passId: String){
        viewModelScope.launch {
            passRepo.deletePass(passId);
        }

    }

    fun getOnboardingShown() = sharedSettingsHelper.getOnboardingShown()

    fun setOnboardingShown(value: Boolean) = sharedSettingsHelper.setOnboardingShown(value)

    /**
     * Suspends, so callers must invoke it from a coroutine.
     */
    suspend fun needsNewVersion(): Boolean = appInfoRepo.needsNewVersion()

    fun getVersionUpdateShown(): Boolean = sharedSettingsHelper.getVersionUpdateShown()

    fun setVersionUpdateShown(value: Boolean) { sharedSettingsHelper.setVersionUpdateShown(value) }
}
