/*
 * Imports health records through the digital health certificate option, which opens a document
 * picker. The tests run under native graphics so QR images are really drawn and read. The first
 * test feeds one issued card as a PNG, a PDF and a card file, and expects the same facts from
 * each. It then checks that a blank image and a plain text file each reach their own error dialog.
 * Two shorter tests import single QR images in other formats, one of them altered so that it is
 * refused.
 */
package org.dalnevio.commonpass.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrImportTest {
    /**
     * One temporary directory per test instance holds every written file, and a file written again
     * under the same name replaces the earlier one.
     */
    private val dir = Files.createTempDirectory("import").toFile()

    @After
    fun stop() {
        stopKoin()
    }

    /**
     * sees waits until the first text appears, then checks every given text against that same
     * screen capture.
     */
    private fun AppDriver.sees(vararg texts: String) = waitFor(texts[0]).let { s -> texts.forEach { assertTrue("$it:\n$s", s.contains(it)) } }

    @Test
    fun aHealthCardImageItsPdfAndItsFileLeadToTheSameFactsAndOtherFilesToTheirDialogs() {
        val driver = retrievalTypeScreen(0)
        val card = HealthCards.issue("fhir.northfield-labs.example")
        val files = listOf(
            HealthCards.png(HealthCards.qr(HealthCards.numeric(card)), File(dir, "card.png")),
            HealthCards.pdf(HealthCards.qr(HealthCards.numeric(card)), File(dir, "card.pdf")),
            HealthCards.shcFile(card, File(dir, "card.smart-health-card")),
        )
        driver.tap(driver.activity.getString(R.string.digital_health_certificate))
        // The peeked intent stays queued, and only its action and MIME types are checked here; the
        // files themselves go in through pick.
        val picker = shadowOf(driver.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // The MIME types must match in this exact order, covering images, PDFs and files of any
        // other binary type.
        assertEquals(listOf("image/*", "application/pdf", "application/octet-stream"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        files.forEach { file ->
            driver.pick(file)
            driver.sees("Alice May Marten", "PCR", "Negative")
            driver.back() // the picker again, for another file; the result is not shown again
            // A null result list is the sign that the result screen is gone.
            assertEquals(driver.screenText(), null, driver.find("evidence_recycler_view"))
        }
        driver.pick(files[0])
        driver.sees("Alice May Marten")
        driver.tap("cancel_button")
        driver.tap(driver.activity.getString(R.string.dont_create_pass))
        // Cancelling and declining the pass returns to the pass list, so a new pass for the first
        // policy is started again before the error cases.
        driver.newPass(0).tap(driver.activity.getString(R.string.digital_health_certificate))

        // An all-white 300 by 300 bitmap holds no QR code, which leads to the not-recognized
        // dialog.
        val blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        driver.pick(HealthCards.png(blank, File(dir, "blank.png")))
        driver.sees(driver.activity.getString(R.string.error_qr_code_not_recognized_title))
        driver.tap(driver.activity.getString(R.string.choose_another_file))
        // Plain text saved with a .bin name must reach the not-supported dialog, which offers both
        // choosing another file and going back.
        driver.pick(File(dir, "notes.bin").apply { writeText("meeting at noon") })
        driver.sees(driver.activity.getString(R.string.error_qr_file_not_supported_title),
            driver.activity.getString(R.string.choose_another_file), driver.activity.getString(R.string.back))
    }

    /** Imports a QR image of [content] through the Digital health certificate card. */
    private fun importQr(content: String) = retrievalTypeScreen(0).apply {
        tap(activity.getString(R.string.digital_health_certificate))
        pick(HealthCards.png(HealthCards.qr(content), File(dir, "qr.png")))
    }

    @Test
    fun anAffinidiShareLinkGivesItsFacts() {
        importQr(HealthCards.issue("fhir.northfield-labs.example", "Affinidi")).sees("Alice May Marten", "PCR", "Negative")
    }

    @Test
    fun aChangedHkCertificateIsRefusedWithTheServersCode() {
        val hk = HealthCards.issue("fhir.northfield-labs.example", "HKHealthCert")
        // at is the index of the sixth character from the end; that character becomes A, or B when
        // it is already A, so the result differs from the issued certificate in exactly one
        // character.
        val at = hk.length - 6
        // The refusal must show the code 2509 that the server returns.
        importQr(hk.substring(0, at) + (if (hk[at] == 'A') 'B' else 'A') + hk.substring(at + 1)).sees("2509")
    }
}
