/*
 * One scanned QR fragment: its header, optional set header and payload bytes.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.opencerta

data class QRCodeFragment(
    val header: QRCodeFragmentHeader,
    val setHeader: QRCodeFragmentSetHeader?,
    val payload: ByteArray
)
