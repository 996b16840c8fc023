/*
 * Checks under Robolectric that a freshly set-up MainActivity, once settled through AppDriver,
 * shows the welcome title and both the enter-code and continue buttons.
 */
package org.dalnevio.commonpass.android

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After
    fun stop() {
        // Stops the global Koin context after each test, so the next test's activity set-up starts
        // without one.
        stopKoin()
    }

    @Test
    fun theAppStartsOnTheWelcomeScreenWithItsButtons() {
        val driver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
        driver.settle()
        val screen = driver.screenText()
        assertTrue(screen, driver.activity.getString(R.string.welcome_title) in screen)
        assertTrue(screen, driver.find("enter_code_button")!!.isShown)
        assertTrue(screen, driver.find("continue_button")!!.isShown)
    }
}
