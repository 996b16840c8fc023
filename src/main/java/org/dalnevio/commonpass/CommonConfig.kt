package org.dalnevio.commonpass

/**
 * Policy and Assembler keys are split by environment: develop, QA, staging and release.
 */
object CommonConfig {
    // Replace with Policy API Keys
    val CP_POLICY_API_KEY_DEVELOP = "YOUR_POLICY_API_KEY_DEVELOP"
    val CP_POLICY_API_KEY_QA = "YOUR_POLICY_API_KEY_QA"
    val CP_POLICY_API_KEY_STAGING = "YOUR_POLICY_API_KEY_STAGING"
    val CP_POLICY_API_KEY_RELEASE = "YOUR_POLICY_API_KEY_RELEASE"

    // Replace with Assembler API Keys
    val CP_ASSEMBLER_API_KEY_DEVELOP = "YOUR_ASSEMBLER_API_KEY_DEVELOP"
    val CP_ASSEMBLER_API_KEY_QA = "YOUR_ASSEMBLER_API_KEY_QA"
    val CP_ASSEMBLER_API_KEY_STAGING = "YOUR_ASSEMBLER_API_KEY_STAGING"
    val CP_ASSEMBLER_API_KEY_RELEASE = "YOUR_ASSEMBLER_API_KEY_RELEASE"

    // Replace with SafetyNet API Key
    val SAFETY_NET_API_KEY = "YOUR_SAFETY_NET_API_KEY"

    // Setup database encryption
    val ENCRYPTED_DB = true
}
