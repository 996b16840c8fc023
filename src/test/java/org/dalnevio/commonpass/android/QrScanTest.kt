package org.dalnevio.commonpass.android

import org.dalnevio.commonpass.SharedSettingsHelper
import org.dalnevio.commonpass.commontrust.CommonTrustService
import org.dalnevio.commonpass.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference

/** A person with invitation [code] who has seen onboarding and approved the terms starts the app on the pass list. */
internal fun startOnTheList(code: String): AppDriver {
    StubServer.startShared()
    // Each test is a fresh start of the app's process, whose one-time CommonTrust set-up an earlier test in this JVM already did.
    (CommonTrustService::class.java.getDeclaredField("commonTrustServiceAtomicRef").apply { isAccessible = true }
        .get(null) as AtomicReference<*>).set(null)
    GlobalContext.get().get<SharedSettingsHelper>().apply {
        saveLabCode(code)
        setOnboardingShown(true)
        setTermsApproved()
    }
    return AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.settle() }
}

/** With invitation code ABC123, the person chooses [policy] on the data services page. */
internal fun retrievalTypeScreen(policy: Int): AppDriver = startOnTheList("ABC123").newPass(policy)

/** From the pass list: a new pass for the data services page's [policy], up to the retrieval-type choice. */
internal fun AppDriver.newPass(policy: Int) = apply {
    tap("bttn_create_new_pass")
    step("policy:$policy")
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrScanTest {
    private val dir = Files.createTempDirectory("scan").toFile()

    @After
    fun stop() {
        stopKoin()
    }

    private fun AppDriver.show(text: String, binary: Boolean = false) =
        camera(HealthCards.png(HealthCards.qr(text, binary), File(dir, "frame.png")))

    private fun AppDriver.sees(vararg texts: String) = screenText().let { s -> texts.forEach { assertTrue("$it:\n$s", s.contains(it)) } }

    /** The scanner for the data services page's [policy], the camera allowed. */
    private fun scanner(policy: Int) = retrievalTypeScreen(policy).apply {
        tap(activity.getString(R.string.qr_code))
        tap("next_button")
        permission(true)
    }

    @Test
    fun scanningAsksForTheCameraAndTurnsAHealthCardQrIntoItsFacts() {
        val driver = retrievalTypeScreen(1)
        driver.tap(driver.activity.getString(R.string.qr_code))
        driver.tap("next_button")
        driver.permission(false)
        driver.sees(driver.activity.getString(R.string.camera_permission_title))
        driver.tap("cancel_button")
        driver.tap("next_button")
        driver.permission(true)

        driver.show("Table 12, seat B")
        driver.sees("This QR code is not supported")
        driver.tap("Try again")

        driver.show(HealthCards.numeric(HealthCards.issue("fhir.harbour-clinic.example")))
        driver.sees("Chiara Novak", "Comirnaty", "EW0182", "Create pass")
    }

    @Test
    fun anOpenCertaDocumentScannedPartByPartGivesItsFacts() {
        val driver = scanner(1)
        val parts = HealthCards.openCertaParts(HealthCards.issue("fhir.harbour-clinic.example", "OpenCerta"))
        parts.dropLast(1).forEachIndexed { i, part ->
            driver.show(part, binary = true)
            driver.sees("Scanned ${i + 1} of ${parts.size} parts")
        }
        driver.show(parts.last(), binary = true)
        driver.sees("Chiara Novak", "Comirnaty", "EW0182", "Create pass")
    }

    @Test
    fun anHkCertificateGivesItsFacts() {
        val driver = scanner(0)
        driver.show(HealthCards.issue("fhir.northfield-labs.example", "HKHealthCert"))
        driver.sees("Alice May Marten", "PCR", "Negative", "Create pass")
    }
}
