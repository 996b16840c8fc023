package org.dalnevio.commonpass.qr.barcodescanner

/**
 * A decoded barcode: raw bytes, plain text, or a URL.
 */
expect sealed class ScannedBarcode {
    class Data(bytes: ByteArray) : ScannedBarcode
    class Text(text: String) : ScannedBarcode
    class URL(url: String) : ScannedBarcode
}
