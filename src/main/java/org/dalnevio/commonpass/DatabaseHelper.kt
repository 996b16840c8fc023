/*
 * Wraps the generated SQLDelight database. It builds one CommonPassDb from the given driver and
 * exposes reads as live Flows for passes, as one-off lists for evidence, and as a key-value
 * accessor. Writes run through transactionWithContext on backgroundDispatcher, so a pass, its
 * evidence and their supporting facts change as one unit. Inserts go parent first (pass, evidence,
 * facts) and deletes go in the reverse order, because facts reach a pass only through their
 * evidence ids.
 */
package org.dalnevio.commonpass

import co.touchlab.kermit.Kermit
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.EnumColumnAdapter
import com.squareup.sqldelight.runtime.coroutines.asFlow
import com.squareup.sqldelight.runtime.coroutines.mapToList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import org.dalnevio.commonpass.database.KeyValueStoreAccessor
import org.dalnevio.commonpass.db.CommonPassDb
import org.dalnevio.commonpass.db.EvidenceDetail
import org.dalnevio.commonpass.db.EvidenceSupportingFacts
import org.dalnevio.commonpass.db.PassDetail
import org.dalnevio.commonpass.models.PassType
import org.dalnevio.commonpass.models.ValidUntilChronoUnit
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.EvidenceType
import org.dalnevio.commonpass.models.swagger.visitpass.Pass
import org.dalnevio.commonpass.models.swagger.visitpass.evidenceType
import org.dalnevio.commonpass.models.swagger.visitpass.findMostRecentTest
import org.dalnevio.commonpass.sqldelight.transactionWithContext

/**
 * Used to abstract operations on the SQLite database
 */
class DatabaseHelper(
    sqlDriver: SqlDriver,
    private val log: Kermit,
    private val backgroundDispatcher: CoroutineDispatcher
) {
    /**
     * Internal, so code in the same module can reach the generated queries directly, bypassing the
     * helper methods.
     */
    internal val dbRef: CommonPassDb
    val keyValueStoreAccessor: KeyValueStoreAccessor

    init {
        // The single adapter maps PassDetail's enum column to and from the enum's name; insertPass
        // fills that column with a ValidUntilChronoUnit.
        dbRef = CommonPassDb(
            sqlDriver,
            PassDetail.Adapter(EnumColumnAdapter())
        )
        // Built on the same dbRef, so key-value reads and writes share this driver and its
        // transactions.
        keyValueStoreAccessor = KeyValueStoreAccessor(dbRef)
    }

    /* --------------------------------- Pass queries -------------------------------- */
    fun flowAllPasses(): Flow<List<PassDetail>> =
        dbRef.passDetailQueries.selectAllWithTypeOrder().asFlow().mapToList()

    /**
     * Rows are stored with passType.name, so this filter matches only while PassType.toString()
     * returns that same text.
     */
    fun flowAllPassesOfType(passType: PassType): Flow<List<PassDetail>> =
        dbRef.passDetailQueries.selectAllOfType(passType.toString()).asFlow().mapToList()

    /* --------------------------------- Evidence queries -------------------------------- */
    fun getEvidenceForPass(passId: String): List<EvidenceDetail> {
        log.d { "Selecting Evidence from database for passId $passId" }
        // Runs synchronously on the caller's thread and returns a snapshot, not a Flow; deletePass
        // also calls it inside its transaction.
        return dbRef.evidenceDetailQueries.selectEvidenceForPass(passId).executeAsList()
    }

    /* --------------------------------- Supporting evidence queries -------------------------------- */
    fun getSupportingEvidence(evidenceId: String): List<EvidenceSupportingFacts> {
        log.d { "Selecting all Supporting Evidence from database for evidence $evidenceId" }
        // Synchronous snapshot, like getEvidenceForPass; an evidence id with no facts gives an
        // empty list.
        return dbRef.evidenceSupportingFactsQueries.selectAllForEvidence(evidenceId).executeAsList()
    }

    /* --------------------------------- Insert queries -------------------------------- */
    suspend fun insertPass(pass: Pass, evidenceList: List<Evidence>, passType: PassType) {
        log.d { "Inserting Pass into database" }
        // All inserts below share one transaction on backgroundDispatcher, so readers never see a
        // pass without its evidence.
        dbRef.transactionWithContext(backgroundDispatcher) {
            // A pass with a null id is skipped silently. issuedOn must be non-null or the !!
            // throws. A missing validUntil stores timestamp 0. The chrono unit is uppercased
            // before valueOf, so "days" becomes DAYS, a missing value becomes HOURS, and unknown
            // text throws.
            pass.id?.let { passId ->
                dbRef.passDetailQueries.insertPass(
                    id = passId,
                    policyShortCode = pass.policyShortCode,
                    passDescription = pass.description,
                    userToken = pass.userToken,
                    issuedOn = pass.issuedOn!!,
                    issuedOnTimestamp = pass.issuedOn.passStringToMillis(),
                    validUntil = pass.validUntil,
                    validUntilTimestamp = pass.validUntil?.validUntilStringToMillis() ?: 0,
                    validUntilChronoUnit = pass.validUntilChronoUnit?.let { ValidUntilChronoUnit.valueOf(it.uppercase()) } ?: ValidUntilChronoUnit.HOURS,
                    policyId = pass.policyId,
                    qrPayload = pass.qrPayload,
                    passType = passType.name,
                    isSample = pass.isSample
                )

                // A missing passRequest, intentTemplate or flag counts as a test pass, not a
                // vaccine pass.
                val isInsertingVaccine =
                    pass.passRequest?.intentTemplate?.expectingVaccination ?: false

                // Vaccine passes keep every Vaccine-type evidence. Other passes keep only the most
                // recent test, or nothing when findMostRecentTest returns null, since
                // listOfNotNull then yields an empty list.
                val insertEvidence = if (isInsertingVaccine) {
                    evidenceList.filter { it.evidenceType == EvidenceType.Vaccine }
                } else {
                    listOfNotNull(evidenceList.findMostRecentTest())
                }

                // Each evidence row is written before its facts; a null evidence value is stored
                // as an empty string.
                insertEvidence
                    .forEach { evidence ->
                        dbRef.evidenceDetailQueries.insertEvidence(
                            id = evidence.id,
                            passId,
                            type = evidence.type,
                            timestamp = evidence.timestamp,
                            value = evidence.value ?: "",
                            sourceId = evidence.sourceId,
                        )

                        // Facts link to their parent only through evidenceId = evidence.id, which
                        // is how deletePass later finds them.
                        evidence.supportingFacts.forEach { fact ->
                            dbRef.evidenceSupportingFactsQueries.insertEvidenceSupportingFacts(
                                null,
                                evidenceId = evidence.id,
                                label = fact.label,
                                value = fact.value,
                                type = fact.type,
                            )
                        }
                    }
            }
        }
    }

    /* --------------------------------- Delete queries -------------------------------- */
    suspend fun deletePass(id: String) {
        log.d { "Delete Pass $id" }
        // Children are removed before parents inside one transaction, so no fact or evidence row
        // is left pointing at a deleted parent.
        dbRef.transactionWithContext(backgroundDispatcher) {
            // Delete all supporting_evidence, evidence and pass entries with this id
            val existingEvidence = getEvidenceForPass(id)
            // Evidence ids have to be read before deleteEvidenceByPass runs, because facts can
            // only be found through those ids.
            existingEvidence.forEach {
                dbRef.evidenceSupportingFactsQueries.deleteEvidenceSupportingFacts(it.id)
            }
            dbRef.evidenceDetailQueries.deleteEvidenceByPass(id)
            // The pass row goes last, once nothing refers to it.
            dbRef.passDetailQueries.deletePass(id)
        }
    }
}
