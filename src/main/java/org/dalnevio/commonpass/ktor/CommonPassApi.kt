/*
 * Declares the suspending client calls to the pass service: a hello probe, lab lookup and code
 * checks by code, a debugging consent call, evidence requests from a health record summary or a QR
 * scan, and policy checks and pass issuance from a PreflightPassRequest.
 */
package org.dalnevio.commonpass.ktor

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import org.dalnevio.commonpass.commontrust.models.Lab
import org.dalnevio.commonpass.models.swagger.HealthRecordSummary
import org.dalnevio.commonpass.models.swagger.QRScanSummary
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Pass
import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest

interface CommonPassApi {
    /**
     * This is the only call that hands back the raw response, and it may be null.
     */
    suspend fun getHello(): HttpResponse?
    suspend fun getLabs(code: String): List<Lab>
    /**
     * Returns just the status code, so callers judge the code by status alone.
     */
    suspend fun checkCode(code: String): HttpStatusCode
    suspend fun consentToDebugging(jsonResult: String): String

    suspend fun requestEvidence(healthRecordSummary: HealthRecordSummary): List<Evidence>
    suspend fun requestEvidenceFromQR(qrScan: QRScanSummary): List<Evidence>

    /**
     * Takes the same request type as getVisitPass, so one built request can serve both calls.
     */
    suspend fun checkPolicySatisfaction(request: PreflightPassRequest): Boolean
    suspend fun getVisitPass(request: PreflightPassRequest): Pass
}
