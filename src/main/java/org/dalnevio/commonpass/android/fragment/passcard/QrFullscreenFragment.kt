/*
 * Shows a QR payload full screen. The payload arrives as a navigation argument, read lazily
 * through navArgs. Once the view exists, onViewCreated encodes the payload to a bitmap, puts it in
 * the layout's ImageView and hides the activity toolbar. An encoding failure is reported to
 * Bugsnag and leaves the image empty instead of crashing.
 */
package org.dalnevio.commonpass.android.fragment.passcard

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.navArgs
import com.bugsnag.android.Bugsnag
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import java.util.EnumMap
import org.dalnevio.commonpass.android.CustomBarcodeEncoder
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.fragment.BaseToolbarFragment
import org.dalnevio.commonpass.android.fragment.getActivityToolbar

class QrFullscreenFragment :
  BaseToolbarFragment(BaseToolbarFragment.MenuConfig.QrFullscreenScreen()) {
  private val fragmentArgs by navArgs<QrFullscreenFragmentArgs>()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.fragment_qr_code, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<ImageView>(R.id.qr_code_full)
      .setImageBitmap(showQRCode(fragmentArgs.qrPayload))
    getActivityToolbar()?.visibility = View.GONE
  }

  private fun showQRCode(qrCodeStr: String): Bitmap? {
    val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
    // A margin of zero drops the quiet zone, so the code fills the whole 2000 by 2000 bitmap.
    hints[EncodeHintType.MARGIN] = 0
    var bitmap: Bitmap? = null
    try {
      bitmap = CustomBarcodeEncoder().encodeBitmap(qrCodeStr, BarcodeFormat.QR_CODE, 2000, 2000,
          hints.toMap(), ContextCompat.getColor(requireContext(),R.color.CommonPassBlack))
    } catch (e: WriterException) {
      // bitmap stays null here, and setImageBitmap(null) leaves the ImageView without an image.
      Bugsnag.notify(e)
    }
    return bitmap
  }
}
