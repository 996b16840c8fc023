/*
 * Starts with a stored code and onboarding seen but the terms not approved, and checks the terms
 * screen. Declining shows a need-to-agree notice. Two of the three boxes leave the screen open and
 * the setting unapproved. The third box lets accept through and stores the approval. After a
 * restart the terms screen must not appear again.
 */
package org.dalnevio.commonpass.android

import org.dalnevio.commonpass.SharedSettingsHelper
import org.dalnevio.commonpass.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J5: the terms on the first pass-list visit; all three boxes are needed, and it is asked once. */
@RunWith(RobolectricTestRunner::class)
class TermsTest {
    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun allThreeBoxesAreNeededAndTheApprovalIsKept() {
        StubServer.startShared()
        val settings = GlobalContext.get().get<SharedSettingsHelper>()
        // Code entered (J2) and onboarding seen (J4): the start goes on to the pass list.
        settings.saveLabCode("ABC123")
        settings.setOnboardingShown(true)
        val driver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
        driver.settle()
        val title = driver.activity.getString(R.string.terms_title)
        assertTrue(driver.screenText(), title in driver.screenText())

        driver.tap("not_accept_button")
        assertTrue(driver.screenText(), driver.activity.getString(R.string.need_to_agree) in driver.screenText())
        // Confirming the notice returns to the terms screen so the boxes can be ticked.
        driver.tap("confirm_button")

        driver.tap("terms_checkbox")
        driver.tap("privacy_checkbox")
        driver.tap("accept_button")
        // The title still showing means accept did nothing while one box was unticked.
        assertTrue("two boxes are not enough", title in driver.screenText())
        assertFalse(settings.areTermsApproved())
        driver.tap("transfer_checkbox")
        driver.tap("accept_button")
        assertFalse(driver.screenText(), title in driver.screenText())
        // The approval is written to SharedSettingsHelper as soon as accept passes.
        assertTrue(settings.areTermsApproved())

        // The approval kept in the settings means the restarted app skips the terms screen.
        driver.restart()
        assertFalse(driver.screenText(), title in driver.screenText())
    }
}
