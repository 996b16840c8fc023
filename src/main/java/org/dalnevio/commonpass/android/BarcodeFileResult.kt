package org.dalnevio.commonpass.android

import android.graphics.Bitmap
import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode

/**
 * Holds every barcode found in one file, plus an optional image to show.
 */
data class BarcodeFileResult(
    /** All scanned barcodes from the file */
    val scannedBarcodes: List<ScannedBarcode>,
    /** Bitmap to display in UI, or null */
    val displayBitmap: Bitmap?,
)
