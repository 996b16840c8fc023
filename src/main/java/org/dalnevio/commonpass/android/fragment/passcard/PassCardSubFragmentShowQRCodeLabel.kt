package org.dalnevio.commonpass.android.fragment.passcard

// Log message supplier used by PassCardSubFragment when showing the QR code.
internal object PassCardSubFragmentShowQRCodeLabel : Function0<String> {
  /**
   * The label is passed as a supplier, not a String, and is the same on every call.
   */
  override fun invoke(): String = "showQRCode"
}
