package org.dalnevio.commonpass

import co.touchlab.kermit.Kermit
import com.russhwolf.settings.Settings

private const val LAB_CODE_KEY = "labCode"
private const val TERMS_APPROVED_KEY = "termsApproved"
private const val ONBOARDING_SHOWN_KEY = "onboardingShown"
private const val VERSION_UPDATE_SHOWN_KEY = "versionUpdateShown"
private const val NEEDS_NEW_VERSION_LAST_CALL_KEY = "needsNewVersionServerLastCall"
private const val NEEDS_NEW_VERSION_RESPONSE_KEY = "needsNewVersionServerResponse"

/**
 * The agreements the user approves together in the terms dialog.
 */
private const val TERMS_OF_USE = "terms_of_use"
private const val PRIVACY_POLICY = "privacy_policy"

/**
 * Values kept between launches in the COMMONPASS_SETTINGS Settings.
 */
class SharedSettingsHelper(
    private val log: Kermit,
    private val settings: Settings,
    private val versionCodeName: String
) {
    /**
     * When the server's version list was last read; 0 before the first call.
     */
    var needsNewVersionServerLastCall: Long
        get() = settings.getLong(NEEDS_NEW_VERSION_LAST_CALL_KEY, 0L)
        set(value) = settings.putLong(NEEDS_NEW_VERSION_LAST_CALL_KEY, value)

    var needsNewVersionServerResponse: Boolean
        get() = settings.getBoolean(NEEDS_NEW_VERSION_RESPONSE_KEY, false)
        set(value) = settings.putBoolean(NEEDS_NEW_VERSION_RESPONSE_KEY, value)

    fun saveLabCode(code: String) {
        log.d { "Saving lab code" }
        settings.putString(LAB_CODE_KEY, code)
    }

    fun hasLabCode(): Boolean = getLabCode().isNotEmpty()

    /**
     * "" when no code was saved.
     */
    fun getLabCode(): String = settings.getString(LAB_CODE_KEY, "")

    /**
     * The terms of use and privacy policy still to be approved, or null once they are.
     */
    fun getNewAgreements(): Pair<String, String>? =
        if (areTermsApproved()) null else Pair(TERMS_OF_USE, PRIVACY_POLICY)

    fun setTermsApproved() = settings.putBoolean(TERMS_APPROVED_KEY, true)

    fun areTermsApproved(): Boolean = settings.getBoolean(TERMS_APPROVED_KEY, false)

    fun getOnboardingShown(): Boolean = settings.getBoolean(ONBOARDING_SHOWN_KEY, false)

    fun setOnboardingShown(value: Boolean) = settings.putBoolean(ONBOARDING_SHOWN_KEY, value)

    /**
     * The update prompt is remembered for this app version only, so a later version that is
     * itself outdated prompts again.
     */
    fun getVersionUpdateShown(): Boolean =
        settings.getStringOrNull(VERSION_UPDATE_SHOWN_KEY) == versionCodeName

    fun setVersionUpdateShown(value: Boolean) {
        if (value) settings.putString(VERSION_UPDATE_SHOWN_KEY, versionCodeName)
        else settings.remove(VERSION_UPDATE_SHOWN_KEY)
    }
}
