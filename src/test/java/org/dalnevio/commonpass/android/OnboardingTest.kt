/*
 * Checks that a start with a stored code and approved terms, but no onboarding flag, shows three
 * onboarding pages before the pass list. Each page must show its title and a picture that has a
 * drawable. A restart must then skip the pages, and Back on the list must finish the activity. The
 * shown create-pass button marks arrival on the list.
 */
package org.dalnevio.commonpass.android

import android.widget.ImageView
import org.dalnevio.commonpass.SharedSettingsHelper
import org.dalnevio.commonpass.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J4: three onboarding pages, then the pass list; not again on the next start, and Back leaves. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun threePagesThenThePassListOnlyOnce() {
        StubServer.startShared()
        // A code stored earlier (J2) sends the start straight to onboarding; the terms (J5) are
        // taken as agreed here.
        GlobalContext.get().get<SharedSettingsHelper>().run { saveLabCode("ABC123"); setTermsApproved() }
        val driver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
        driver.settle()
        val a = driver.activity
        // Each page pairs its title with the id of the image view to check on it.
        listOf(
            R.string.onboarding_title_1 to R.id.image_view,
            R.string.onboarding_title_2 to R.id.point_one_image,
            R.string.onboarding_title_3 to R.id.point_three_image,
        ).forEach { (title, image) ->
            assertTrue(driver.screenText(), a.getString(title) in driver.screenText())
            // The same id may exist in more than one root, so only the shown view counts; if none
            // is found, the safe call yields null and the next assertion fails.
            val picture = driver.roots().mapNotNull { it.findViewById<ImageView>(image) }.firstOrNull { it.isShown }
            assertNotNull(picture?.drawable)
            driver.tap("continue_button")
        }
        assertTrue(driver.find("bttn_create_new_pass")!!.isShown)

        // The pages were completed once above, so after restart the first title must be absent and
        // the list shown directly.
        driver.restart()
        assertFalse(driver.screenText(), a.getString(R.string.onboarding_title_1) in driver.screenText())
        assertTrue(driver.find("bttn_create_new_pass")!!.isShown)
        driver.back()
        assertTrue(driver.activity.isFinishing)
    }
}
