package org.dalnevio.commonpass.android

import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.models.EvidenceResultData
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Policy

/**
 * Implement this to listen to status changes while a QR code is being processed
 */
interface QRHelperListener {
    /** Show a loading animation */
    fun showLoading()

    /** Report a status change, a string describing the current status of the QR helper
     * @param statusString A string describing the current status of the QR helper
     */
    fun statusChanged(statusString: String)

    /** Report that qr is not supported (not a known qr format) */
    fun showQRNotSupported()

    /** Hand over the policy and the evidence so they can be checked
     * @param policy parsed original policy
     * @param evidence parsed evidence provided by the user
     */
    fun checkPolicy(policy: Policy, evidence: List<Evidence>)

    /** An error occurred, offer to send details to the developers
     * @param somethingWentWrong contains details that may be useful for debugging
     * @param fallbackException exception to navigate with when the details are not sent
     */
    fun consentToDebugging(somethingWentWrong: NotSatisfiedException.SomethingWentWrong, fallbackException: NotSatisfiedException)
    /**
     * The pass request JSON is null on the error path; actionGlobalEvidenceResultFragment accepts
     * null for it.
     */
    fun navigateToEvidenceResult(evidenceResultData: EvidenceResultData, passRequestJson: String?)
}
