/*
 * Drives the continue-without-code path against the shared stub server. Tapping continue shows a
 * confirmation popup, and confirming it leads to the first onboarding page. The lab code that
 * SharedSettingsHelper holds, fetched from the Koin global context, must then be the server's
 * default.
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

/** J3: without a code the app asks first, then takes the server's default code and onboards. */
@RunWith(RobolectricTestRunner::class)
class ContinueWithoutCodeTest {
    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun continuingWithoutACodeAsksThenOnboards() {
        // The stub server must be running before the taps, since confirming takes the default code
        // from it.
        StubServer.startShared()
        val driver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
        driver.settle()
        driver.tap("continue_button")
        assertTrue(driver.screenText(), driver.activity.getString(R.string.continue_without_title) in driver.screenText())
        driver.tap("popup_choice_confirm_button")
        val screen = driver.waitFor(driver.activity.getString(R.string.onboarding_title_1))
        assertTrue(screen, driver.activity.getString(R.string.continue_without_title) !in screen)
        assertEquals("DEFAUL", GlobalContext.get().get<SharedSettingsHelper>().getLabCode())
    }
}
