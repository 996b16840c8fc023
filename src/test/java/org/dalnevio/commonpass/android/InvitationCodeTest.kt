/*
 * Tests the invitation-code path against the shared stub server. The enter helper opens the code
 * boxes, types a code and taps continue. Each test then checks the screen that the server's answer
 * leads to and the lab code SharedSettingsHelper holds afterwards. A known code is stored and
 * confirmed into onboarding, while an unknown code or a stopped server leaves the stored code
 * empty.
 */
package org.dalnevio.commonpass.android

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

/** J2: an invitation code typed into the boxes is checked with the server. */
@RunWith(RobolectricTestRunner::class)
class InvitationCodeTest {
    @After
    fun stop() {
        stopKoin()
    }

    /**
     * Each call sets up a new activity, and the server must already be started, since continue
     * sends the code for checking.
     */
    private fun enter(code: String): AppDriver {
        val driver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
        driver.settle()
        driver.tap("enter_code_button")
        driver.type("otp_view", code)
        driver.tap("continue_button")
        return driver
    }

    private fun storedCode() = GlobalContext.get().get<SharedSettingsHelper>().getLabCode()

    @Test
    fun aKnownCodeIsStoredAndLeadsToOnboarding() {
        StubServer.startShared()
        val driver = enter("ABC123")
        val screen = driver.waitFor(driver.activity.getString(R.string.code_confirm_title))
        assertTrue(screen, "ABC123 is valid" in screen)
        assertEquals("ABC123", storedCode())
        driver.tap("confirm_button")
        assertTrue(driver.screenText(), driver.activity.getString(R.string.onboarding_title_1) in driver.screenText())
    }

    @Test
    fun anUnknownCodeShowsTheErrorAndStays() {
        StubServer.startShared()
        val driver = enter("ZZZ999")
        driver.waitFor(driver.activity.getString(R.string.code_error))
        driver.tap("confirm_button")
        assertTrue(driver.find("otp_view")!!.isShown)
        assertEquals("", storedCode())
    }

    @Test
    fun withTheServerDownTheNetworkErrorShows() {
        val server = StubServer.startShared()
        // Stopping the shared server makes the check end in the network error. The finally block
        // restarts it so that later tests sharing it still find it running.
        server.stop()
        try {
            val driver = enter("ABC123")
            val screen = driver.waitFor(driver.activity.getString(R.string.network_error_message))
            assertTrue(screen, driver.activity.getString(R.string.network_error) in screen)
            assertEquals("", storedCode())
        } finally {
            server.start()
        }
    }
}
