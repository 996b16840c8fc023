/*
 * Connects the remote pass API, the local database and shared settings. Database flows of pass
 * rows become containers by loading each pass's evidence and the supporting evidence for each
 * item. createPass fetches a visit pass from the API, then stores it with the request's evidence
 * and derived pass type. checkLabCode saves a lab code only when the server accepts it.
 * getEvidenceFromQR and getChdsUrlWithCode later read that stored code.
 */
package org.dalnevio.commonpass.repos

import co.touchlab.kermit.Kermit
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.dalnevio.commonpass.DatabaseHelper
import org.dalnevio.commonpass.SharedSettingsHelper
import org.dalnevio.commonpass.getCpChdsWithCode
import org.dalnevio.commonpass.db.PassDetail
import org.dalnevio.commonpass.ktor.CommonPassApi
import org.dalnevio.commonpass.models.PassInfoContainer
import org.dalnevio.commonpass.models.PassType
import org.dalnevio.commonpass.models.swagger.QRScanSummary
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential

class PassRepo(
    private val commonPassApi: CommonPassApi,
    private val dbHelper: DatabaseHelper,
    private val sharedSettingsHelper: SharedSettingsHelper,
    private val log: Kermit
) {

    fun flowAllPassesOfType(passType: PassType): Flow<List<PassInfoContainer>> {
        return dbHelper.flowAllPassesOfType(passType).map { passes ->
            passes.map { inflatePassInfo(it) }
        }
    }

    fun flowAllPassess(): Flow<List<PassInfoContainer>> {
        return dbHelper.flowAllPasses().map { passes ->
            passes.map { inflatePassInfo(it) }
        }
    }

    /**
     * Each pass costs one evidence query plus one supporting-evidence query per evidence item. A
     * pass with 3 items therefore needs 4 lookups, and this repeats on every flow emission.
     */
    private fun inflatePassInfo(pass: PassDetail) = PassInfoContainer(
        passDetail = pass,
        evidenceSupportingFactsPairList = dbHelper.getEvidenceForPass(pass.id).map {
            Pair(
                it,
                dbHelper.getSupportingEvidence(it.id)
            )
        })

    suspend fun createPass(request: PreflightPassRequest): String {
        val passResponse = commonPassApi.getVisitPass(request)
        val evidenceList = request.evidenceList
        val passType = PreflightPassRequest.getPassType(request)

        dbHelper.insertPass(passResponse, evidenceList, passType)
        // The insert has already happened before this line, so a response with a null issuedOn
        // still leaves the stored pass and then throws NullPointerException.
        return passResponse.issuedOn!!
    }

    suspend fun deletePass(id: String) {
        dbHelper.deletePass(id)
    }

    /**
     * Validates a lab code and saves it if it is valid
     */
    suspend fun checkLabCode(code: String): LabCodeResult {
        return try {
            // Any status other than OK, such as 404, yields Invalid. Only a thrown exception
            // yields NetworkError.
            val isCodeValid = commonPassApi.checkCode(code) == HttpStatusCode.OK

            if (isCodeValid) {
                sharedSettingsHelper.saveLabCode(code)

                LabCodeResult.Valid
            } else LabCodeResult.Invalid
        } catch (e: Exception) {
            // Catching every Exception also turns a coroutine cancellation thrown during the call
            // into NetworkError.
            LabCodeResult.NetworkError
        }
    }

    fun hasCode() = sharedSettingsHelper.hasLabCode()

    suspend fun getEvidenceFromQR(vc: VerifiableCredential): List<Evidence> {
        val localLabCode = sharedSettingsHelper.getLabCode()

        //we check which labs this lab code can help us get
        val labsForCode = commonPassApi.getLabs(localLabCode)

        val summary = QRScanSummary(
            vcFlavor = vc.flavor,
            verificationBody = vc.verificationRequestPayload.toJSON(),
            validIssuerId = labsForCode.map { it.identifier }
        )

        return commonPassApi.requestEvidenceFromQR(summary)
    }

    fun getChdsUrlWithCode(): String {
        return getCpChdsWithCode(sharedSettingsHelper.getLabCode())
    }

    enum class LabCodeResult {

        Valid, Invalid, NetworkError
    }
}
