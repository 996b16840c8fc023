package org.dalnevio.commonpass.android

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.dalnevio.commonpass.DatabaseHelper
import org.dalnevio.commonpass.android.viewmodel.LabListViewModel
import org.dalnevio.commonpass.commontrust.CommonTrustService
import org.dalnevio.commonpass.commontrust.fhir.QueryParameters
import org.dalnevio.commonpass.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * J7 choose what to prove, J8 lab portal, J11 result and pass creation, against the replacement
 * servers (data.json: ABC123 offers every lab; LAK321 only Lakeside, whose patient has a PCR test;
 * WLK135 only a lab whose records no assembler takes).
 */
@RunWith(RobolectricTestRunner::class)
class LabPortalPassTest {
    private val attestationKey = "app_attestation_service" to "apiAuthState"

    @After
    fun stop() {
        stopKoin()
    }

    private val db get() = GlobalContext.get().get<DatabaseHelper>()

    private fun stored(namespace: String, name: String): String? =
        runBlocking { db.keyValueStoreAccessor.get(name, namespace)?.decodeToString() }

    private fun storeAttestationTokens(access: String, refresh: String) = runBlocking {
        db.keyValueStoreAccessor.set(attestationKey.second, attestationKey.first,
            """{"access_token":"$access","refresh_token":"$refresh"}""".encodeToByteArray())
    }

    /** A refresh token the attestation service issued (as one earlier run of the app would hold). */
    private fun issuedRefreshToken(): String {
        val tokens = StubServer.startShared().let { s -> s.javaClass.getDeclaredField("tokens").apply { isAccessible = true }.get(s) }
        return tokens.javaClass.getMethod("issue", String::class.java, Long::class.java, Map::class.java)
            .invoke(tokens, "refresh", 600L, mapOf("sub" to "org.thecommonsproject.android.commonpass")) as String
    }

    /** What the replacement assembler received at consent-to-debugging. */
    private fun consentsReceived(): List<*> = StubServer.startShared().let { s -> s.javaClass.getDeclaredField("policyHosts").apply { isAccessible = true }.get(s) }
        .let { hosts -> hosts.javaClass.getDeclaredField("consents").apply { isAccessible = true }.get(hosts) as List<*> }

    /** Picks a lab and waits until the app has opened the browser with the authorize URL. */
    private fun pickLab(driver: AppDriver, name: String) {
        driver.tap(name)
        repeat(20) { if (shadowOf(driver.activity).peekNextStartedActivity() == null) driver.settle(2000, 300) }
        assertTrue(driver.screenText(), shadowOf(driver.activity).peekNextStartedActivity()?.data.toString().contains("/oauth/authorize?"))
    }

    /** The redirect's records, evidence and policy check take a while: waits for the result screen. */
    private fun awaitResult(driver: AppDriver) {
        repeat(20) { if (driver.find("evidence_recycler_view") == null) driver.settle(2000, 300) }
    }

    private fun screen(driver: AppDriver) = driver.screenText()

    @Test
    fun theNewPassPolicyLeadsToTheErrorResultOrTheLabList() {
        val driver = startOnTheList("LAK321")
        driver.tap("bttn_create_new_pass")
        driver.pagePolicy(1) // vaccination: LAK321's only lab has no vaccine records
        assertTrue(screen(driver), driver.activity.getString(R.string.close) in screen(driver))
        assertFalse(screen(driver), "Lakeside" in screen(driver))
        // J11: the error result's support e-mail link, then Close goes home.
        val message = driver.find("message_text_view") as TextView
        val link = (message.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.single()
        link.onClick(message)
        val mail = shadowOf(driver.activity).nextStartedActivity
        assertEquals("mailto:", mail.data.toString())
        assertEquals(driver.activity.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        driver.tap("continue_button") // Close: home
        driver.tap("bttn_create_new_pass")
        driver.pagePolicy(0) // test: Lakeside's direct portal only, so straight to the lab list
        assertTrue(screen(driver), driver.activity.getString(R.string.find_test_provider) in screen(driver))
        assertTrue(screen(driver), "Lakeside Testing Centre" in screen(driver))
    }

    @Test
    fun aLabPortalGivesTheResultAndCreatePassStoresThePass() {
        val driver = startOnTheList("ABC123")
        val refresh = issuedRefreshToken()
        storeAttestationTokens("no-longer-valid", refresh)
        driver.tap("bttn_create_new_pass")
        driver.pagePolicy(0) // ABC123 has direct and QR labs for tests: the retrieval-type choice
        driver.tap("access_portal_card")
        assertTrue(screen(driver), "Lakeside Testing Centre" in screen(driver) && "Northfield Laboratories" in screen(driver))
        driver.type("facility_search", "North")
        assertFalse(screen(driver), "Lakeside Testing Centre" in screen(driver))
        pickLab(driver, "Northfield Laboratories")
        val northfield = (LabListViewModelLambda(driver.activity, null, null)() as LabListViewModel).evidenceChecklistLiveData.value!!.successData!!
        val attestation = stored(attestationKey.first, attestationKey.second)!!
        assertFalse(attestation, "no-longer-valid" in attestation || refresh in attestation) // refreshed
        driver.browser()
        awaitResult(driver)
        assertTrue(stored("ct_auth_service", "7b1e0c52-4f0a-4c59-9a8e-1d2f3a4b5c01:DefaultUserAlias")!!.contains("access_token"))
        val result = screen(driver)
        assertTrue(result, driver.activity.getString(R.string.youre_almost_done_exclamation) in result)
        assertTrue(result, "Alice May Marten" in result && "Negative" in result && "NF-448201" in result)
        // The network log holds request lines only: no API key, token or health record.
        val network = ShadowLog.getLogsForTag("Network").joinToString("\n") { it.msg }
        assertFalse("Alice May Marten" in network || "X-API-KEY" in network.uppercase() || "BEARER" in network.uppercase())

        driver.tap("cancel_button") // asks first
        assertTrue(screen(driver), driver.activity.getString(R.string.mint_pass_confirm_title) in screen(driver))
        driver.tap("popup_choice_cancel_button") // go back
        driver.tap("continue_button") // Create pass
        repeat(20) { if (driver.find("pass_view_pager") == null) driver.settle(2000, 300) }
        val pass = runBlocking { db.flowAllPasses().first() }.single()
        val facts = db.getEvidenceForPass(pass.id).flatMap { db.getSupportingEvidence(it.id) }
        assertTrue(facts.toString(), facts.any { it.label == "Name" && it.value == "Alice May Marten" })
        assertTrue(screen(driver), pass.id in screen(driver) && "Alice May Marten" in screen(driver))

        // The pass card's new-pass button: the next gateway fetch reuses the stored tokens.
        driver.tap("bttn_create_new_pass")
        driver.pagePolicy(0)
        driver.tap("access_portal_card")
        pickLab(driver, "Lakeside Testing Centre")
        assertEquals(attestation, stored(attestationKey.first, attestationKey.second))
        // Northfield's records fetched while Lakeside's sign-in is pending leave Lakeside's PKCE verifier.
        val fetch = MainScope().launch { GlobalContext.get().get<CommonTrustService>().fetchHealthRecordSummary(northfield.lab!!, northfield.dataSourceGateway!!, northfield.userAlias, QueryParameters()) }
        repeat(20) { if (fetch.isActive) driver.settle(2000, 300) }
        driver.browser()
        awaitResult(driver)
        assertTrue(screen(driver), "Dmitri Sokolov" in screen(driver))
    }

    @Test
    fun evidenceThatMissesThePolicyGivesTheNotSatisfiedResult() {
        val driver = startOnTheList("LAK321")
        storeAttestationTokens("stale", "stale")
        driver.tap("bttn_create_new_pass")
        driver.pagePolicy(2) // an antigen test within 24 hours; Lakeside's patient has a PCR test
        pickLab(driver, "Lakeside Testing Centre")
        val attestation = stored(attestationKey.first, attestationKey.second)!!
        assertFalse(attestation, "stale" in attestation) // attested anew
        driver.browser()
        awaitResult(driver)
        val result = screen(driver)
        assertTrue(result, "Test type not accepted" in result && "accepts Antigen" in result)
        assertTrue(result, "Dmitri Sokolov" in result)

        driver.tap("continue_button") // Close: home
        assertTrue(screen(driver), driver.find("bttn_create_new_pass")?.isShown == true)
    }

    @Test
    fun recordsNoAssemblerTakesCanBeSentForDebugging() {
        val driver = startOnTheList("WLK135") // its one lab's records reach no assembler (2702)
        val before = consentsReceived().size
        driver.tap("bttn_create_new_pass")
        driver.pagePolicy(0)
        pickLab(driver, "Northfield Walk-in Clinic")
        driver.browser()
        driver.waitFor(driver.activity.getString(R.string.something_went_wrong_test_results_dialog_message))
        driver.tap("send_results_button")
        awaitResult(driver)
        val sent = consentsReceived().drop(before).single().toString()
        assertTrue(sent, "lab-northfield-walkin" in sent && "Marten" in sent)
        assertTrue(screen(driver), driver.activity.getString(R.string.error_something_went_wrong_title) in screen(driver))
    }
}
