/*
 * Tests DatabaseHelper against an in-memory SQLDelight database, and SharedSettingsHelper against
 * the app's settings store, under Robolectric. The first test inserts passes of each type with the
 * same four kinds of evidence. It then checks the listing order, the stored timestamps and unit,
 * which evidence each pass type keeps, and that deleting a pass removes its evidence and
 * supporting facts. The second test writes each setting through one helper and reads it back
 * through another helper built over a new Settings on the same store. It also checks that the
 * update-prompt flag is tied to the version name the helper is given.
 */
package org.dalnevio.commonpass

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import co.touchlab.kermit.Kermit
import com.russhwolf.settings.Settings
import com.squareup.sqldelight.android.AndroidSqliteDriver
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.dalnevio.commonpass.db.CommonPassDb
import org.dalnevio.commonpass.models.PassType
import org.dalnevio.commonpass.models.ValidUntilChronoUnit
import org.dalnevio.commonpass.models.swagger.SupportingFacts
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Pass
import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseAndSettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Only expecting_vaccination_record varies between requests; the rest of the intent is fixed.
     */
    private fun request(vaccine: Boolean) = PreflightPassRequest(
        policyId = "policy-1",
        intent = buildJsonObject {
            put("id", "intent-1"); put("type", "GeneralHealthPass"); put("expecting_vaccination_record", vaccine)
        },
        invitationCode = "CODE"
    )

    /**
     * validUntil is fixed at 2021-06-02T12:00:00Z, and the unit is the string "days", which the
     * stored row reads back as ValidUntilChronoUnit.DAYS.
     */
    private fun pass(id: String, issuedOn: String, vaccine: Boolean = false) = Pass(
        id = id, description = "pass $id", passRequest = request(vaccine), issuedOn = issuedOn,
        validUntil = "2021-06-02T12:00:00Z", validUntilChronoUnit = "days", policyId = "policy-1", isSample = true
    )

    /**
     * Every evidence carries the same two supporting facts in the same order, so the lookup by
     * evidence id below can check that order.
     */
    private fun evidence(id: String, type: String, timestamp: String) = Evidence(
        type = type, id = id, timestamp = timestamp, value = "negative", sourceId = "lab-1",
        supportingFacts = listOf(SupportingFacts("Name", "Jane Doe", "string"), SupportingFacts("Result", "Negative", "string"))
    )

    @Test
    fun passesAreStoredWithTheirEvidenceListedByTypeOrderAndDeletedWithEverythingTheyOwn() = runBlocking {
        // With a null database name, AndroidSqliteDriver opens an in-memory database, so each run
        // starts empty.
        val db = DatabaseHelper(AndroidSqliteDriver(CommonPassDb.Schema, context, null), Kermit(), Dispatchers.IO)
        // the server gives every evidence its own id, so each pass gets its own list
        fun evidenceFor(pass: String) = listOf(
            evidence("$pass-test-old", "covid19pcr", "2021-05-31T09:00:00+02:00"),
            evidence("$pass-test-new", "covid19pcr", "2021-05-31T08:00:00Z"),
            evidence("$pass-vaccine-1", "covid19vaccination", "2021-04-01T10:00:00Z"),
            evidence("$pass-vaccine-2", "covid19vaccination", "2021-05-01T10:00:00Z")
        )

        // Issue dates carry six fractional digits, the form passStringToMillis reads.
        db.insertPass(pass("test-a", "2021-06-01T12:00:00.000000Z"), evidenceFor("test-a"), PassType.TEST)
        db.insertPass(pass("test-b", "2021-06-03T12:00:00.000000Z"), evidenceFor("test-b"), PassType.TEST)
        db.insertPass(pass("vaccine", "2021-05-01T12:00:00.000000Z", vaccine = true), evidenceFor("vaccine"), PassType.VACCINE)
        db.insertPass(pass("flight", "2021-04-01T12:00:00.000000Z"), evidenceFor("flight"), PassType.FLIGHT)
        // This pass has no id, and the listing below holds only four ids, so it is not among the
        // passes returned.
        db.insertPass(Pass(id = null, issuedOn = "2021-06-01T12:00:00.000000Z"), evidenceFor("none"), PassType.TEST)

        // flights first, then vaccines, then tests; newest first within a type
        assertEquals(listOf("flight", "vaccine", "test-b", "test-a"), db.flowAllPasses().first().map { it.id })
        assertEquals(listOf("test-b", "test-a"), db.flowAllPassesOfType(PassType.TEST).first().map { it.id })

        // In the newest-first TEST list, last() is test-a, the one issued on 2021-06-01.
        val stored = db.flowAllPassesOfType(PassType.TEST).first().last()
        // The microsecond issue date is stored as epoch milliseconds.
        assertEquals(Instant.parse("2021-06-01T12:00:00Z").toEpochMilli(), stored.issuedOnTimestamp)
        assertEquals(Instant.parse("2021-06-02T12:00:00Z").toEpochMilli(), stored.validUntilTimestamp)
        assertEquals(ValidUntilChronoUnit.DAYS, stored.validUntilChronoUnit)
        assertTrue(stored.isSample)

        // a test pass keeps only the most recent test (09:00+02:00 is before 08:00Z), a vaccine pass
        // every vaccination
        assertEquals(listOf("test-a-test-new"), db.getEvidenceForPass("test-a").map { it.id })
        // Compared as a set, so the order in which vaccinations come back is not checked.
        assertEquals(setOf("vaccine-vaccine-1", "vaccine-vaccine-2"), db.getEvidenceForPass("vaccine").map { it.id }.toSet())
        // Facts are looked up by the evidence's own id, which is why each pass got ids with its
        // own prefix.
        val facts = db.getSupportingEvidence("test-a-test-new")
        assertEquals(listOf("Name" to "Jane Doe", "Result" to "Negative"), facts.map { it.label to it.value })

        // Deleting by pass id removes that pass's evidence and their supporting facts along with
        // it.
        db.deletePass("vaccine")
        // The remaining passes keep their type and date order.
        assertEquals(listOf("flight", "test-b", "test-a"), db.flowAllPasses().first().map { it.id })
        assertTrue(db.getEvidenceForPass("vaccine").isEmpty())
        assertTrue(db.getSupportingEvidence("vaccine-vaccine-1").isEmpty())
        // Other passes' rows are untouched: the flight pass still has exactly one evidence.
        assertEquals(1, db.getEvidenceForPass("flight").size)
    }

    @Test
    fun sharedSettingsRoundTripThroughTheAppSettings() {
        // closed at the end: the module's singletons would otherwise outlive this test
        val koin = koinApplication { androidContext(context); modules(platformModule) }
        // Settings is taken from platformModule rather than built here.
        val settings = koin.koin.get<Settings>()
        // The third argument is the version name that the update-prompt flag is kept for, as the
        // chameleon check below shows.
        val helper = SharedSettingsHelper(Kermit(), settings, "barracuda")

        assertFalse(helper.hasLabCode())
        // Before any code is saved, getLabCode returns an empty string, not null.
        assertEquals("", helper.getLabCode())
        helper.saveLabCode("LAB-123")
        assertTrue(helper.hasLabCode())

        // Before approval both agreements are reported as new, as a pair of their keys; after
        // setTermsApproved there are none.
        assertEquals("terms_of_use" to "privacy_policy", helper.getNewAgreements())
        helper.setTermsApproved()
        assertTrue(helper.areTermsApproved())
        assertNull(helper.getNewAgreements())

        assertFalse(helper.getOnboardingShown())
        helper.setOnboardingShown(true)

        // The time of the last version-server call reads 0 until it is written.
        assertEquals(0L, helper.needsNewVersionServerLastCall)
        helper.needsNewVersionServerLastCall = 1_622_548_800_000L
        helper.needsNewVersionServerResponse = true

        helper.setVersionUpdateShown(true)
        assertTrue(helper.getVersionUpdateShown())

        // what was written is read back by a helper over a new Settings on the same store
        val again = SharedSettingsHelper(Kermit(), AndroidSettings.Factory(context).create("COMMONPASS_SETTINGS"), "barracuda")
        // Every value written through helper shows up here, so both Settings objects use the
        // COMMONPASS_SETTINGS store.
        assertEquals("LAB-123", again.getLabCode())
        assertTrue(again.areTermsApproved())
        assertTrue(again.getOnboardingShown())
        assertEquals(1_622_548_800_000L, again.needsNewVersionServerLastCall)
        assertTrue(again.needsNewVersionServerResponse)
        assertTrue(again.getVersionUpdateShown())

        // the update prompt is remembered for one app version only
        assertFalse(SharedSettingsHelper(Kermit(), settings, "chameleon").getVersionUpdateShown())
        helper.setVersionUpdateShown(false)
        // Clearing the flag through helper shows at once through again, so neither helper keeps
        // its own copy.
        assertFalse(again.getVersionUpdateShown())
        // Closing the Koin application releases the module's singletons.
        koin.close()
    }
}
