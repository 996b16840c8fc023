/*
 * The actual form of the expected sealed barcode type, which tells raw bytes, plain text and URL
 * payloads apart.
 */
package org.dalnevio.commonpass.qr.barcodescanner

actual sealed class ScannedBarcode {
    actual data class Data actual constructor(val bytes: ByteArray) : ScannedBarcode()
    actual data class Text actual constructor(val text: String) : ScannedBarcode()
    actual data class URL actual constructor(val url: String) : ScannedBarcode()
}
