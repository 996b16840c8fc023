/*
 * Maps a build-type string to per-environment settings: API keys, server host, attestation and
 * OAuth redirect URLs, store links and a code name. The string is held in an atomic reference.
 * Every getter reads it with get() at call time, so a later set changes all following results
 * without rebuilding the object. Seven known strings select the values: release, staging and QA,
 * each with a debug variant, plus plain debug. Any other string makes each lookup return an empty
 * string. The code name is the one exception and ignores the type.
 */
package org.dalnevio.commonpass

import java.util.concurrent.atomic.AtomicReference

class Environment(type: String) {
    /**
     * Can be replaced through set at any time; no value is cached, so each method sees whatever
     * string is current when it runs.
     */
    val type: AtomicReference<String> = AtomicReference<String>(type)

    companion object {
        // Matching against these is exact and case-sensitive, so "Release" or "qa " falls through
        // to the empty-string branch of every lookup.
        private const val DEBUG = "debug"
        private const val QA = "qa"
        private const val QA_DEBUG = "qaDebug"
        private const val RELEASE_DEBUG = "releaseDebug"
        private const val RELEASE = "release"
        private const val STAGING = "staging"
        private const val STAGING_DEBUG = "stagingDebug"

        private enum class Versions {
            AARDVARK, BARRACUDA, CHAMELEON;
            fun lower() = name.lowercase()
        }
    }

    /**
     * True only for debug, qa and qaDebug; releaseDebug, stagingDebug, their base types and
     * unknown strings all give false.
     */
    val isTesting: Boolean get() = when (type.get()) {
        DEBUG, QA, QA_DEBUG -> true
        else -> false
    }

    /**
     * Each debug variant shares its base type's key, e.g. stagingDebug and staging both return the
     * staging key; plain debug gets the develop key.
     */
    fun commonPassPolicyApiKey(): String = when (type.get()) {
        RELEASE_DEBUG -> CommonConfig.CP_POLICY_API_KEY_RELEASE
        RELEASE -> CommonConfig.CP_POLICY_API_KEY_RELEASE
        STAGING_DEBUG -> CommonConfig.CP_POLICY_API_KEY_STAGING
        STAGING -> CommonConfig.CP_POLICY_API_KEY_STAGING
        QA_DEBUG -> CommonConfig.CP_POLICY_API_KEY_QA
        QA -> CommonConfig.CP_POLICY_API_KEY_QA
        DEBUG -> CommonConfig.CP_POLICY_API_KEY_DEVELOP

        else -> ""
    }

    /**
     * Same type-to-environment mapping as the policy key, drawn from the assembler constants
     * instead.
     */
    fun commonPassAssemblerApiKey(): String = when (type.get()) {
        RELEASE_DEBUG -> CommonConfig.CP_ASSEMBLER_API_KEY_RELEASE
        RELEASE -> CommonConfig.CP_ASSEMBLER_API_KEY_RELEASE
        STAGING_DEBUG -> CommonConfig.CP_ASSEMBLER_API_KEY_STAGING
        STAGING -> CommonConfig.CP_ASSEMBLER_API_KEY_STAGING
        QA_DEBUG -> CommonConfig.CP_ASSEMBLER_API_KEY_QA
        QA -> CommonConfig.CP_ASSEMBLER_API_KEY_QA
        DEBUG -> CommonConfig.CP_ASSEMBLER_API_KEY_DEVELOP

        else -> ""
    }

    /**
     * Ignores type: every environment returns "barracuda", the lowercased name of that entry.
     */
    fun versionCodeName(): String = Versions.BARRACUDA.lower()

    /**
     * Returns a bare host with no scheme, unlike the full URLs returned by the methods below.
     */
    fun commonPassServer(): String = when (type.get()) {
        RELEASE_DEBUG -> "release-server.example"
        RELEASE -> "release-server.example"
        STAGING_DEBUG -> "staging-server.example"
        STAGING -> "staging-server.example"
        QA_DEBUG -> "qa-server.example"
        QA -> "qa-server.example"
        DEBUG -> "develop-server.example"

        else -> ""
    }

    /**
     * Staging and stagingDebug share the release URL here; QA types get the test one and debug the
     * dev one.
     */
    fun attestationServiceUrl(): String = when (type.get()) {
        RELEASE_DEBUG -> "https://app.prod-health.example:443"
        RELEASE -> "https://app.prod-health.example:443"
        STAGING_DEBUG -> "https://app.prod-health.example:443"
        STAGING -> "https://app.prod-health.example:443"
        QA_DEBUG -> "https://app.test-health.example:443"
        QA -> "https://app.test-health.example:443"
        DEBUG -> "https://app.dev-health.example:443"

        else -> ""
    }

    /**
     * Staging types keep the release host but use their own path, while QA and debug each use
     * their own host.
     */
    fun commonTrustOAuthRedirectUrl(): String = when (type.get()) {
        RELEASE_DEBUG -> "https://app.prod-health.example/m/commonpass/oauth/redirect"
        RELEASE -> "https://app.prod-health.example/m/commonpass/oauth/redirect"
        STAGING_DEBUG -> "https://app.prod-health.example/m/commonpass_staging/oauth/redirect"
        STAGING -> "https://app.prod-health.example/m/commonpass_staging/oauth/redirect"
        QA_DEBUG -> "https://app.test-health.example/m/commonpass/oauth/redirect"
        QA -> "https://app.test-health.example/m/commonpass/oauth/redirect"
        DEBUG -> "https://app.dev-health.example/m/commonpass/oauth/redirect"
        else -> ""
    }

    /**
     * Debug variants share their base type's listing, and only the id parameter differs between
     * environments.
     */
    fun googlePlayStoreUrl(): String = when (type.get()) {
        RELEASE_DEBUG -> "https://play.google.com/store/apps/details?id=PLAY_STORE_APP_ID&hl=en_US&gl=US"
        RELEASE -> "https://play.google.com/store/apps/details?id=PLAY_STORE_APP_ID&hl=en_US&gl=US"
        STAGING_DEBUG -> "https://play.google.com/store/apps/details?id=PLAY_STORE_APP_ID_STAGING&hl=en_US&gl=US"
        STAGING -> "https://play.google.com/store/apps/details?id=PLAY_STORE_APP_ID_STAGING&hl=en_US&gl=US"
        QA_DEBUG -> "https://play.google.com/store/apps/details?id=PLAY_STORE_APP_ID_QA&hl=en_US&gl=US"
        QA -> "https://play.google.com/store/apps/details?id=PLAY_STORE_APP_ID_QA&hl=en_US&gl=US"
        DEBUG -> "https://play.google.com/store/apps/details?id=PLAY_STORE_APP_ID_DEBUG&hl=en_US&gl=US"

        else -> ""
    }

    /**
     * All seven known types return the same listing; only an unrecognized type gives an empty
     * string.
     */
    fun appStoreUrl(): String {
        val appStoreRelease = "https://apps.apple.com/gb/app/commonpass/idAPP_STORE_APP_ID"

        return when (type.get()) {
            RELEASE_DEBUG -> appStoreRelease
            RELEASE -> appStoreRelease
            STAGING_DEBUG -> appStoreRelease
            STAGING -> appStoreRelease
            QA_DEBUG -> appStoreRelease
            QA -> appStoreRelease
            DEBUG -> appStoreRelease

            else -> ""
        }
    }
}
