/*
 * Drives MainActivity through AppDriver under Robolectric to check the toolbar menu. Four items
 * must each start an ACTION_VIEW intent for a fixed address. Customer support must show its body
 * text, a version entry among the menu titles, a mail link and an FAQ link. Home returns to the
 * pass list, and change_code replaces the stored lab code. The settings seeded before the activity
 * is built make the start skip code entry, onboarding and terms.
 */
package org.dalnevio.commonpass.android

import android.content.Intent
import org.dalnevio.commonpass.SharedSettingsHelper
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

/** J13: the toolbar menu's items and the customer support screen. */
@RunWith(RobolectricTestRunner::class)
class MenuAndSupportTest {
    @After
    fun stop() {
        // GlobalContext holds a single Koin context per JVM, so it is cleared after each test
        // before the next one starts.
        stopKoin()
    }

    @Test
    fun theMenuItemsAndTheSupportScreenWork() {
        StubServer.startShared()
        GlobalContext.get().get<SharedSettingsHelper>().run {
            saveLabCode("ABC123"); setOnboardingShown(true); setTermsApproved()
        }
        val driver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
        driver.settle()
        val a = driver.activity

        // Each entry pairs a menu item with the exact address its intent must carry, compared as
        // the string form of the intent data.
        mapOf(
            "privacy_policy" to "https://healthapp.example/privacy",
            "terms_of_service" to "https://healthapp.example/terms",
            "consent_summary" to "https://healthapp.example/consent-summary",
            "faq" to "https://healthapp.example/faqs",
        ).forEach { (item, url) ->
            driver.menu(item)
            val intent = driver.startedIntent()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.data.toString())
        }

        driver.menu("customer_support")
        // The message passed to assertTrue is the whole screen text, so a failure shows what was
        // on screen.
        assertTrue(driver.screenText(), a.getString(R.string.email_support_body) in driver.screenText())
        // The version entry is searched among the menu titles, not the screen text, and is
        // formatted from the string resource with the argument 1.7.1.
        assertTrue(driver.screenText(), a.getString(R.string.version, "1.7.1") in driver.menuTitles())
        driver.tap(a.getString(R.string.support_email))
        val email = driver.startedIntent()!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // The mail intent must name exactly one recipient, the support address itself; single
        // throws if the array holds none or several.
        assertEquals(a.getString(R.string.support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        driver.tap("FAQ")
        // The FAQ link on the support screen must lead to the same address as the faq menu item.
        assertEquals("https://healthapp.example/faqs", driver.startedIntent()!!.data.toString())

        driver.menu("home")
        assertTrue(driver.find("bttn_create_new_pass")!!.isShown)

        // Changing the code takes three steps, entry then continue then confirm, and it counts
        // only if the list is shown again and the new code is stored.
        driver.menu("change_code")
        driver.type("otp_view", "VAX789")
        driver.tap("continue_button")
        driver.tap("confirm_button")
        assertTrue(driver.screenText(), driver.find("bttn_create_new_pass")!!.isShown)
        assertEquals("VAX789", GlobalContext.get().get<SharedSettingsHelper>().getLabCode())
        driver.back()
        // Back from the pass list finishes the activity; it does not return to the support or code
        // screens.
        assertTrue(a.isFinishing)
    }
}
