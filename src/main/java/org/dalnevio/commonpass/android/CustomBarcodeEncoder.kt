package org.dalnevio.commonpass.android

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

/**
 * Encodes contents into bitmaps, drawing set modules in a given color
 * on a transparent background.
 */
class CustomBarcodeEncoder {

    /**
     * Encode contents into a bitmap.
     *
     * @param contents - the data to encode
     * @param format - the formatting
     * @param width - the image width
     * @param height - the image height
     * @param hints - the encoding hints
     * @param color - the color of the set modules
     * @return a bitmap representing the encoded content
     */
    @Throws(WriterException::class)
    fun encodeBitmap(contents:String?,
                     format: BarcodeFormat?,
                     width:Int, height:Int,
                     hints: Map<EncodeHintType, Any?>?,
                     color: Int
    ):Bitmap {
        // Any encoding failure reaches the caller as WriterException, and then no bitmap is made.
        return createBitmap(encode(contents, format, width, height, hints), color)
    }

    /**
     * Creates a bitmap of the result.
     *
     * @param result - the bit matrix
     * @return a bitmap of the matrix
     */
    private fun createBitmap(result: BitMatrix, color: Int):Bitmap {
        // Size is taken from the matrix, not from the requested width and height, so the pixel
        // array always matches the matrix.
        val width = result.width
        val height = result.height
        // One ARGB int per module, row by row: a 3x2 matrix gives six entries, and row y starts at
        // index y*width.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                // Unset modules get 0, which is fully transparent in ARGB, so only set modules
                // show the given color.
                pixels[offset + x] = if (result[x, y]) color else TRANSPARENT
            }
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The stride equals the width because the array has no padding between rows.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Encode the contents into a bit matrix.
     *
     * @param contents - content to encode input
     * @param format - the formatting
     * @param width - the image width
     * @param height - the image height
     * @param hints - optional encoding hints
     * @return a matrix representing the encoded content
     */
    @Throws(WriterException::class)
    private fun encode(contents: String?, format: BarcodeFormat?, width: Int, height: Int, hints: Map<EncodeHintType, Any?>?): BitMatrix {
        // Every failure leaves as WriterException, matching @Throws; any other exception is
        // wrapped and kept as the cause.
        try {
            return MultiFormatWriter().encode(contents, format, width, height, hints)
        } catch (e: WriterException) {
            // Rethrown unchanged so it is not wrapped a second time.
            throw e
        } catch (e: Exception) {
            // Something went wrong horribly
            throw WriterException(e)
        }

    }

    companion object {

        private const val TRANSPARENT = 0
    }
}
