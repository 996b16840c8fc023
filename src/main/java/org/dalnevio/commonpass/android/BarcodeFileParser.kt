/*
 * Turns a content URI into decoded barcodes, choosing a path by the MIME type that the content
 * resolver reports. For a PDF it gathers bitmaps in two ways: PDFBox pulls out the embedded images
 * and PdfRenderer draws each page. For an octet-stream file it reads the whole file as text. Any
 * other type is decoded as a single bitmap. The bitmaps go to the ML Kit barcode scanner, with a
 * JPEG re-encode retry for PNG input, and the results are mapped to ScannedBarcode values. Handler
 * failures reach the caller as one of the two BarcodeFileScannerException subclasses.
 */
package org.dalnevio.commonpass.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import co.touchlab.kermit.Kermit
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.tasks.asDeferred
import org.dalnevio.commonpass.android.BarcodeFileParser.BarcodeFileScannerException.NoQRCodeFromBitmap
import org.dalnevio.commonpass.android.BarcodeFileParser.BarcodeFileScannerException.QRCodeNotSupported
import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode

class BarcodeFileParser(
  val context: Context,
  val log: Kermit
) {
  suspend fun getScannedBarcodeFromUri(
    uri: Uri
  ): BarcodeFileResult {
    // A null or unrecognised type falls to the else branch, so any file with an unknown type is
    // tried as an image.
    return when (context.contentResolver.getType(uri)) {
      MIME_PDF -> handleBarcodeFromPDFUri(uri)
      MIME_SHC -> handleBarcodeFromSHCUri(uri)
      else -> handleBarcodeFromBitmapUri(uri)
    }
  }

  private suspend fun handleBarcodeFromBitmapUri(uri: Uri): BarcodeFileResult {
    return try {
      log.i { "Handling Barcode From Bitmap" }
      val bitmap = getBitmap(uri, context)
      val scannedBarcodes = parseImagesFromUri(listOf(bitmap), uri)
      BarcodeFileResult(scannedBarcodes, bitmap)
    } catch (e: Exception) {
      // Any failure in decoding or scanning is turned into one of the two scanner exceptions by
      // handleParsingExceptions.
      handleParsingExceptions(e, "Exception occurred when handling barcode from Bitmap Uri")
    }
  }

  private fun getBitmap(uri: Uri, context: Context): Bitmap =
    context.contentResolver.openInputStream(uri).use { inputStream ->
      BitmapFactory.decodeStream(inputStream)
    }

  private suspend fun handleBarcodeFromPDFUri(uri: Uri): BarcodeFileResult {
    return try {
      log.i { "Handling Barcode From PDF" }
      // Both extraction paths run, and each one logs its own errors and returns whatever it
      // collected. A PDF that one library cannot read can still give images through the other.
      val imagesFromResources = getImageFromPDFResources(uri)
      val imagesFromScreenshot = getImageFromPDFScreenshot(uri)

      val scannedBarcodes = parseImagesFromUri(imagesFromResources + imagesFromScreenshot, uri)

      // The rendered first page is preferred as the preview because it shows the whole page, not a
      // single embedded image.
      val firstPageBitmap = imagesFromScreenshot.firstOrNull() ?: imagesFromResources.firstOrNull()
      BarcodeFileResult(scannedBarcodes, firstPageBitmap)
    } catch (e: Exception) {
      handleParsingExceptions(e, "Exception occurred when handling barcode from PDF Uri")
    }
  }

  /**
   * Although it declares a return type, this always throws: the two known scan failures are
   * rethrown as they are, and anything else, such as I/O or decode errors, becomes
   * NoQRCodeFromBitmap with no bitmap.
   */
  private fun handleParsingExceptions(
    e: Exception,
    logMessage: String
  ): BarcodeFileResult {
    log.w { logMessage }
    if (e is NoQRCodeFromBitmap || e is QRCodeNotSupported)
      throw e
    throw NoQRCodeFromBitmap(null)
  }

  private fun getImageFromPDFResources(uri: Uri): List<Bitmap> {
    val imageBitmaps = mutableListOf<Bitmap>()
    try {
      // The PDFBox resource loader must be set up with the context before PDDocument.load is
      // called.
      PDFBoxResourceLoader.init(context)
      val pdfStream = context.contentResolver.openInputStream(uri) ?: return imageBitmaps

      pdfStream.use { stream ->
        PDDocument.load(stream).use { document ->
          document.pages.forEachIndexed { index, page ->
            try {
              val resources = page.resources
              getImagesFromResources(resources)?.let {
                imageBitmaps.addAll(it)
              }
            } catch (e: Exception) {
              log.e(e) { "Failed to get Page $index in PDF Document" }
            }
          }
        }
      }
      return imageBitmaps
    } catch (e: Exception) {
      log.w { "Error getting images from PDF Resource: ${e.message}" }
      return imageBitmaps
    }
  }

  private fun getImageFromPDFScreenshot(uri: Uri): List<Bitmap> {
    val pdfPages = mutableListOf<Bitmap>()
    try {
      context.contentResolver.openFileDescriptor(uri, "r")?.use {
        PdfRenderer(it).use {
          pdfPages.addAll(getAllPagesAsBitmaps(it))
        }
      }
    } catch (e: Exception) {
      log.w { "Error getting images from PDF Screenshot: ${e.message}" }
    }
    return pdfPages
  }

  private fun getAllPagesAsBitmaps(pdfRenderer: PdfRenderer): List<Bitmap> {
    val pageCount = pdfRenderer.pageCount
    // PdfRenderer allows only one open page at a time; use closes each page before the next
    // openPage. The bitmap takes the page's own width and height, and the null clip and transform
    // draw the page over the whole bitmap.
    val pages = (0 until pageCount).map { index ->
      pdfRenderer.openPage(index).use { page ->
        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
        page.render(
          bitmap,
          null,
          null,
          PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
        )
        bitmap
      }
    }
    return pages
  }

  /**
   * Form XObjects can hold images, so they are searched recursively. An exception at any level
   * returns null for that level and drops the images it had gathered, while the caller keeps its
   * own list.
   */
  private fun getImagesFromResources(
    resources: PDResources
  ): MutableList<Bitmap>? {
    return try {
      val images = mutableListOf<Bitmap>()
      for (xObjectName in resources.xObjectNames) {
        val xObject = resources.getXObject(xObjectName)
        if (xObject is PDFormXObject) {
          val formResources = xObject.resources
          getImagesFromResources(formResources)?.let {
            images.addAll(it)
          }
          continue
        }

        if (xObject is PDImageXObject) {
          val image = xObject.image
          images.add(image)
        }
      }
      return images
    } catch (e: Exception) {
      log.w { "Error getting images from resources: ${e.message}" }
      null
    }
  }

  /**
   * The file is not scanned: its whole content, read as UTF-8, becomes one Text barcode. A null
   * stream or a read error is reported as QRCodeNotSupported.
   */
  private fun handleBarcodeFromSHCUri(uri: Uri): BarcodeFileResult {
    return try {
      val fileContents = context.contentResolver.openInputStream(uri)
        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: throw QRCodeNotSupported(null)
      BarcodeFileResult(listOf(ScannedBarcode.Text(fileContents)), null)
    } catch (e: Exception) {
      log.w { "Error handling barcode from SHC uri: ${e.message}" }
      throw QRCodeNotSupported(null)
    }
  }

  private suspend fun parseImagesFromUri(
    images: List<Bitmap>,
    uri: Uri
  ): List<ScannedBarcode> {
    // All images share a single scanner client, which use closes after every task has finished.
    suspend fun processBitmaps(images: List<Bitmap>): List<Barcode> {
      // All images are submitted at once and then awaited together. Results keep image order, and
      // one failed task fails the whole call. The scanner is closed once all are done.
      return BarcodeScanning.getClient().use { scanner ->
        images.map { bitmap ->
          val inputImage = InputImage.fromBitmap(bitmap, 0)
          scanner.process(inputImage).asDeferred()
        }.awaitAll()
          .flatten()
      }
    }

    log.i { "Parsing Images into Barcodes" }
    // The list is mutable so that the JPEG retry below can append to it.
    val barcodes = processBitmaps(images).toMutableList()

    // Get Barcodes from re-encoding the Bitmaps as JPEG
    if (
      barcodes.isEmpty() &&
      context.contentResolver.getType(uri) == MIME_PNG
    ) {
      val adjustedBitmaps = images
        .map { bitmap ->
          ByteArrayOutputStream().use { outputStream ->
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
              ByteArrayInputStream(outputStream.toByteArray()).use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
              }
            } else {
              null
            }
          }
        }.filterNotNull()
      barcodes += processBitmaps(adjustedBitmaps)
    }

    // Finding no barcode at all and finding only barcodes of unsupported types are reported as
    // different exceptions. Both carry the first image for display, or null if there were no
    // images.
    if (barcodes.isEmpty()) {
      log.w { "No Barcodes parsed from Images" }
      throw NoQRCodeFromBitmap(images.firstOrNull())
    }

    val scannedBarcodes = parseBarcodes(barcodes)

    if (scannedBarcodes.isEmpty()) {
      log.w { "No Scanned Barcodes from Images" }
      throw QRCodeNotSupported(images.firstOrNull())
    }

    return scannedBarcodes
  }

  /**
   * Only TYPE_TEXT and TYPE_URL are kept; every other value type maps to null and is dropped.
   */
  fun parseBarcodes(barcodes: List<Barcode>): List<ScannedBarcode> =
    barcodes.mapNotNull { barcode ->
      when (barcode.valueType) {
        Barcode.TYPE_TEXT -> {
          log.d { "Barcode from Text found" }
          val text = barcode.rawValue
          // A null rawValue, or one equal to UnknownEncodingMessage, is taken as non-text content,
          // so the raw bytes are returned as Data. If rawBytes is also null, the barcode is
          // dropped.
          if (text == null || text == UnknownEncodingMessage) {
            barcode.rawBytes?.let {
              log.d { "Correctly scanned Data Barcode" }
              ScannedBarcode.Data(it)
            }
          } else {
            log.d { "Correctly scanned Text Barcode" }
            ScannedBarcode.Text(text)
          }
        }

        Barcode.TYPE_URL -> {
          log.d { "Barcode from URL found" }
          // A URL barcode with a null rawValue is dropped.
          barcode.rawValue?.let {
            log.d { "Correctly scanned URL Barcode" }
            ScannedBarcode.URL(it)
          }
        }

        else -> null
      }
    }

  /**
   * The private constructor restricts subclasses to the two nested ones. bitmap holds the image
   * shown to the caller, or null when none is known.
   */
  sealed class BarcodeFileScannerException private constructor(val bitmap: Bitmap?) : Exception() {
    class NoQRCodeFromBitmap(bitmap: Bitmap?) : BarcodeFileScannerException(bitmap)
    class QRCodeNotSupported(bitmap: Bitmap?) : BarcodeFileScannerException(bitmap)
  }

  companion object {
    private const val UnknownEncodingMessage = "Unknown encoding"
    const val MIME_PDF = "application/pdf"
    /**
     * SHC files are matched by the generic octet-stream type, so any file reported with that type
     * is read as text.
     */
    const val MIME_SHC = "application/octet-stream"
    const val MIME_PNG = "image/png"
    const val MIME_IMAGE = "image/*"
  }
}
