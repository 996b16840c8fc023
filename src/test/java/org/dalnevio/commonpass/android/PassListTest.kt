/*
 * Writes passes straight into DatabaseHelper through storePass and checks the pass list against
 * them. Groups must appear in the order travel, vaccinations, tests, with their facts visible. A
 * tap opens a card, and a swipe then delete removes the pass from both the database and the list.
 * A second test serves altered data from its own StubServer, so the app shows an update prompt
 * whose confirm button opens getAppUrl. storePass is top-level and internal because other test
 * files in this package seed passes with it too.
 */
package org.dalnevio.commonpass.android

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.dalnevio.commonpass.DatabaseHelper
import org.dalnevio.commonpass.SharedSettingsHelper
import org.dalnevio.commonpass.getAppUrl
import org.dalnevio.commonpass.models.PassType
import org.dalnevio.commonpass.models.swagger.SupportingFacts
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Pass
import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest
import org.dalnevio.commonpass.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** A pass as the app stores one it was issued on June 1st of [year] (PassRepo.createPass hands it to insertPass). */
internal fun storePass(id: String, intentType: String, vaccine: Boolean, facts: List<SupportingFacts>,
                       name: String = "Ada Lovelace", year: Int = 2021) = runBlocking {
    // vaccine selects the evidence type. The Name fact is always appended to the given facts, so
    // every stored pass carries a holder name. The evidence is timed at 08:00 on June 1st of year.
    val evidence = Evidence(
        type = if (vaccine) "covid19vaccination" else "covid19test", timestamp = "$year-06-01T08:00:00+00:00",
        id = "ev-$id", supportingFacts = facts + SupportingFacts("Name", name, "text"),
    )
    // The intent object carries intentType, and the stored pass type is whatever getPassType
    // returns for this request; in the test below, the FlightIntent pass is the one listed under
    // travel.
    val request = PreflightPassRequest("pol-$id", buildJsonObject {
        put("id", JsonPrimitive("tpl-$id")); put("type", JsonPrimitive(intentType))
        put("expecting_vaccination_record", JsonPrimitive(vaccine))
    }, listOf(evidence), "ABC123")
    // The id feeds the pass id, the policy, template and evidence ids, and the qrPayload, so
    // distinct ids give distinct QR payloads, which PassCardTest relies on. The pass is issued at
    // 10:00 on June 1st and valid until June 4th.
    GlobalContext.get().get<DatabaseHelper>().insertPass(
        Pass(id = id, passRequest = request, issuedOn = "$year-06-01T10:00:00.000000Z",
            validUntil = "$year-06-04T10:00:00Z", policyId = "pol-$id", qrPayload = "https://pass.example/$id"),
        listOf(evidence), PreflightPassRequest.getPassType(request),
    )
}

/** J6: stored passes grouped by type; tap opens the card; swipe and confirm deletes; update prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // a tall phone: all three groups on screen at once
class PassListTest {
    @After
    fun stop() {
        stopKoin()
    }

    /**
     * Seeds the settings so the start skips code entry, onboarding and terms, then returns a
     * driver already settled on the pass list. It does not start StubServer, so each caller starts
     * one first.
     */
    private fun startOnTheList(): AppDriver {
        GlobalContext.get().get<SharedSettingsHelper>().run {
            saveLabCode("ABC123"); setOnboardingShown(true); setTermsApproved()
        }
        return AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.settle() }
    }


    @Test
    fun passesAreGroupedOpenedAndDeleted() {
        StubServer.startShared()
        storePass("flight", "FlightIntent", false, listOf(SupportingFacts("Test Type", "PCR", "text")))
        storePass("test", "GeneralHealthPass", false, listOf(SupportingFacts("Test Type", "Antigen", "text"),
            SupportingFacts("Test Date", "2021-06-01T08:00:00+00:00", "date")))
        storePass("vaccine", "GeneralHealthPass", true, listOf(SupportingFacts("Vaccine Trade Name", "Comirnaty", "text"),
            SupportingFacts("Occurrence Date", "2021-05-01T08:00:00+00:00", "date")))
        val driver = startOnTheList()
        val a = driver.activity
        val screen = driver.screenText()
        // The app's own order: travel, then vaccinations, then tests.
        val order = listOf(R.string.travel_title, R.string.vaccinations_title, R.string.tests_title)
            .map { screen.indexOf(a.getString(it)) }
        // indexOf gives -1 for a missing title, so the check needs every title found and their
        // positions ascending.
        assertTrue(screen, order.all { it >= 0 } && order == order.sorted())
        assertTrue(screen, "Antigen" in screen && "Comirnaty" in screen)

        driver.tap("card_background") // the first card: the travel pass
        // The travel title disappearing shows that the card has replaced the list, not just been
        // scrolled to.
        assertTrue(driver.screenText(), a.getString(R.string.travel_title) !in driver.screenText())
        assertTrue(driver.screenText(), "Ada Lovelace" in driver.screenText())
        driver.back()

        // The swipe reaches the travel pass, the first in the list, which is why flight is the id
        // missing from the database afterwards.
        driver.swipe("swipe_layout")
        assertTrue(driver.screenText(), driver.find("delete_button")!!.isShown)
        driver.tap("delete_button")
        val db = GlobalContext.get().get<DatabaseHelper>()
        // The first value from the flow is the current stored set; the ids are sorted because the
        // stored order is not what is being tested.
        assertEquals(listOf("test", "vaccine"), runBlocking { db.flowAllPasses().first() }.map { it.id }.sorted())
        assertTrue(driver.screenText(), a.getString(R.string.travel_title) !in driver.screenText())
    }

    @Test
    fun theUpdateDialogShowsWhenTheServerLacksThisVersion() {
        // The server's data names only another client codename.
        val data = File.createTempFile("data", ".json").apply {
            // The altered data goes to a temporary copy, so stubs/server/data.json itself stays
            // unchanged for other tests.
            writeText(File("stubs/server/data.json").readText().replace("\"barracuda\"", "\"coelacanth\""))
            deleteOnExit()
        }
        val shared = StubServer.startShared()
        // The shared server is stopped before the private one starts, and the finally block starts
        // it again so later tests find it running.
        shared.stop()
        val server = StubServer(dataFile = data).start()
        try {
            val driver = startOnTheList()
            // waitFor returns the screen text once the update title appears, so the next check
            // reads that same text.
            val screen = driver.waitFor(driver.activity.getString(R.string.update_the_app_title))
            assertTrue(screen, driver.activity.getString(R.string.update_now) in screen)
            driver.tap("popup_choice_confirm_button")
            // Confirming the update must start an intent whose data is exactly the address from
            // getAppUrl.
            assertEquals(getAppUrl(), driver.startedIntent()!!.data.toString())
        } finally {
            server.stop()
            shared.start()
        }
    }
}
