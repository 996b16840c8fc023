/*
 * Stores two passes of one type, opens the card from the pass list, and checks that the pager
 * swipes between them. Each page must show its holder name and a QR code that decodes to its own
 * payload. Tapping the code must open a full-screen view of the same content. decode reads a QR
 * code back out of an ImageView with ZXing, so the checks compare decoded text, not pixels. page
 * reads the holder at the pager's current position from ViewPager2's inner RecyclerView, and is
 * called again after each swipe for that reason.
 */
package org.dalnevio.commonpass.android

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.dalnevio.commonpass.SharedSettingsHelper
import org.dalnevio.commonpass.models.swagger.SupportingFacts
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

/** J12: passes of one type are swiped between on the card; the QR code is drawn from the pass and shown full screen. */
@RunWith(RobolectricTestRunner::class)
class PassCardTest {
    @After
    fun stop() {
        stopKoin()
    }

    private fun decode(view: ImageView): String {
        val bitmap: Bitmap = (view.drawable as BitmapDrawable).bitmap
        // drawn without a quiet zone (the view's white background gives it, and shows through transparent pixels): add one to read it
        val m = 40
        val w = bitmap.width + 2 * m
        // -1 is opaque white as an ARGB int, so the whole buffer, margin included, starts white.
        val pixels = IntArray(w * (bitmap.height + 2 * m)) { -1 }
        // The bitmap is copied into the buffer with row stride w, starting at row m and column m,
        // which leaves the margin white.
        bitmap.getPixels(pixels, m * w + m, w, 0, 0, bitmap.width, bitmap.height)
        // ushr 24 keeps only the alpha byte, so zero means a fully transparent pixel.
        pixels.indices.forEach { if (pixels[it] ushr 24 == 0) pixels[it] = -1 } // transparent: the white behind
        // The luminance source spans the padded size; decode throws when no code is found, which
        // fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, bitmap.height + 2 * m, pixels)))).text
    }

    @Test
    fun passesOfOneTypeAreSwipedAndTheirQrCodeShownFullScreen() {
        StubServer.startShared()
        GlobalContext.get().get<SharedSettingsHelper>().run { saveLabCode("ABC123"); setOnboardingShown(true); setTermsApproved() }
        // Both passes share the fact list and the intent type, so they fall in one group and one
        // card, differing by id and name.
        val pcr = listOf(SupportingFacts("Test Type", "PCR", "text"))
        storePass("pass-one", "GeneralHealthPass", false, pcr, "Ada Lovelace", 2031)
        storePass("pass-two", "GeneralHealthPass", false, pcr, "Grace Hopper", 2031)
        val driver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.settle() }
        driver.tap("card_background") // the first pass listed
        val pager = driver.find("pass_view_pager") as? ViewPager2 ?: error(driver.screenText())
        // The holder is looked up at the current position each time the lambda is called, so after
        // a swipe it returns the new page.
        val page = { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView }
        assertEquals(0, pager.currentItem)
        val firstName = page().findViewById<TextView>(R.id.name).text.toString()
        val firstCode = decode(page().findViewById(R.id.pass_qr_code))
        assertTrue(firstCode, firstCode.startsWith("https://pass.example/pass-"))

        driver.swipe("pass_view_pager")
        assertEquals(1, pager.currentItem)
        val secondName = page().findViewById<TextView>(R.id.name).text.toString()
        // The names are compared as sets because the test does not fix which pass comes first in
        // the pager.
        assertEquals(setOf("Ada Lovelace", "Grace Hopper"), setOf(firstName, secondName))
        val secondCode = decode(page().findViewById(R.id.pass_qr_code))
        // The second code must also carry the prefix and must differ from the first, so each page
        // draws its own pass.
        assertTrue(secondCode, secondCode.startsWith("https://pass.example/pass-") && secondCode != firstCode)

        page().findViewById<ImageView>(R.id.pass_qr_code).performClick()
        driver.settle()
        // The full-screen view must show the code of the page that was tapped, which is the second
        // one.
        assertEquals(secondCode, decode(driver.find("qr_code_full") as ImageView))
    }
}
