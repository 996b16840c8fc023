/*
 * Lets the user pick an image or PDF file, reads barcodes from it in the background and either
 * passes them to the subclass or shows an error dialog. Subclasses supply handleBarcodes and
 * usesCamera. showImagePicker opens the document picker. Its result callback shows a loading
 * dialog and parses the file on Dispatchers.Default with barcodeParser, which onViewCreated sets
 * up. It then goes back to the main thread through qrParsingScope, either to report barcodes or to
 * reach handleBarcodeFileException. binding lives from onCreateView to onDestroyView, while
 * qrParsingScope lasts until onDestroy.
 */
package org.dalnevio.commonpass.android.fragment.labselect.qr

import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isInvisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.dalnevio.commonpass.android.BarcodeFileParser
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.databinding.GalleryFragmentBinding
import org.dalnevio.commonpass.android.extensions.makeLinks
import org.dalnevio.commonpass.android.extensions.showNoQr
import org.dalnevio.commonpass.android.fragment.BaseToolbarFragment
import org.dalnevio.commonpass.android.fragment.showLoadingDialog
import org.dalnevio.commonpass.android.fragment.showPopupChoiceDialog
import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode

abstract class GalleryFragment : BaseToolbarFragment(MenuConfig.ScannerScreen()) {
    /**
     * Unlike binding, this scope is not tied to the view lifecycle, so main-thread results can
     * still run while the view is destroyed but the fragment is not.
     */
    private val qrParsingScope = MainScope()
    protected lateinit var barcodeParser: BarcodeFileParser
    /**
     * Link text and click target for makeLinks in both error dialogs; tapping it opens the no-QR
     * help.
     */
    private val learnMoreTextAndNoQrLink by lazy {
        getString(R.string.learn_more) to View.OnClickListener { showNoQr() }
    }

    /**
     * Chooses the dialog button texts and whether a dialog's back button leaves this screen.
     */
    abstract val usesCamera: Boolean
    /**
     * Nulled in onDestroyView; every use goes through safe calls, so image updates after that do
     * nothing.
     */
    private var binding: GalleryFragmentBinding? = null
    /**
     * Set when parsing starts and dismissed on both the success path and the error path.
     */
    protected var qrParsingLoadingDialog: Dialog? = null

    companion object {
        private const val MAX_QR_SIZE = 1024
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = GalleryFragmentBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must exist before any picker result arrives, because the result callback uses it.
        barcodeParser = BarcodeFileParser(requireContext(), log)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Parse results that arrive after this are dropped instead of reaching a detached fragment.
        qrParsingScope.cancel()
    }

    open fun updateSelectedImage(bitmap: Bitmap?) {
        // Invisible rather than gone, so the layout keeps its space while no image is shown.
        binding?.selectionImageView?.isInvisible = bitmap == null
        if (bitmap == null) return
        try {
            binding?.selectionImageView?.setImageBitmap(
                if (bitmap.height > MAX_QR_SIZE || bitmap.width > MAX_QR_SIZE) {
                    Bitmap.createScaledBitmap(bitmap, MAX_QR_SIZE, MAX_QR_SIZE, false)
                } else bitmap
            )
        } catch (e: IllegalArgumentException) {
            // The visibility change above still applies, but the view keeps its previous image.
            log.w(e) { "Selected Image could not be scaled " }
        }
    }

    open fun resetImageSelection() {
        updateSelectedImage(null)
    }

    /**
     * From the file flow this runs on the main thread, only with a non-empty list and with
     * scanning left false.
     */
    abstract fun handleBarcodes(barcodes: List<ScannedBarcode>, scanning: Boolean = false)

    protected fun showImagePicker() {
        // The picker offers images, PDFs and untyped binary files.
        imagePickerRequest.launch(arrayOf("image/*", "application/pdf", "application/octet-stream"))
    }

    /**
     * A property initializer registers this during construction, as the Activity Result API
     * requires registration before the fragment is created.
     */
    private val imagePickerRequest =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri == null) {
                // A null URI means the picker was dismissed, so the screen is left.
                findNavController().popBackStack()
                return@registerForActivityResult
            }

            qrParsingLoadingDialog =
                showLoadingDialog(getString(R.string.qr_status_scanning))
            // Parse the file off the main thread, then report the result on the main scope
            lifecycleScope.launch(Dispatchers.Default) {
                try {
                    val fileResult = barcodeParser.getScannedBarcodeFromUri(uri)
                    val barcodes = fileResult.scannedBarcodes
                    qrParsingScope.launch(Dispatchers.Main) {
                        // An empty result is treated like an unsupported file, through a null
                        // exception.
                        if (barcodes.isNotEmpty()) {
                            qrParsingLoadingDialog?.dismiss()
                            handleBarcodes(barcodes)
                            fileResult.displayBitmap?.let { updateSelectedImage(it) }
                        } else {
                            handleBarcodeFileException(null)
                        }
                    }
                } catch (e: BarcodeFileParser.BarcodeFileScannerException.NoQRCodeFromBitmap) {
                    qrParsingScope.launch(Dispatchers.Main) {
                        handleBarcodeFileException(e)
                    }
                } catch (e: BarcodeFileParser.BarcodeFileScannerException.QRCodeNotSupported) {
                    qrParsingScope.launch(Dispatchers.Main) {
                        handleBarcodeFileException(e)
                    }
                }
            }
        }

    protected open fun handleBarcodeFileException(exception: BarcodeFileParser.BarcodeFileScannerException?) {
        // Shows the bitmap carried by the exception, if any, so the user sees which file failed.
        exception?.bitmap?.let { bitmap -> updateSelectedImage(bitmap) }
        qrParsingLoadingDialog?.dismiss()
        // NoQRCodeFromBitmap gets the no-QR dialog; QRCodeNotSupported and null both get the
        // unsupported-file dialog.
        when (exception) {
            is BarcodeFileParser.BarcodeFileScannerException.NoQRCodeFromBitmap ->
                showNoQRCodeDialog()
            is BarcodeFileParser.BarcodeFileScannerException.QRCodeNotSupported,
            null ->
                showFileNotSupportedDialog()
        }
    }

    /**
     * With a camera, the negative button only clears the image and stays on this screen; without
     * one it also pops back.
     */
    protected open fun showNoQRCodeDialog() {
        showPopupChoiceDialog(
            title = getString(R.string.error_qr_code_not_recognized_title),
            body = getString(R.string.qr_code_error_message)
                .makeLinks(learnMoreTextAndNoQrLink),
            positiveButtonText = getString(R.string.choose_another_file),
            negativeButtonText = getString(if (usesCamera) R.string.back_to_camera else R.string.back),
            positiveButtonClickListener = {
                updateSelectedImage(null)
                showImagePicker()
            },
            negativeButtonClickListener = {
                updateSelectedImage(null)
                if (!usesCamera) findNavController().popBackStack()
            },
            negativeButtonTextColor = R.color.CommonPassBlue
        )
    }

    /**
     * scanning=true with a camera gives the not-supported-QR title and "try again", whose button
     * only resets, and a back button that pops. Otherwise the positive button reopens the picker,
     * and the back button pops only when there is no camera.
     */
    protected open fun showFileNotSupportedDialog(scanning: Boolean = false) {
        showPopupChoiceDialog(
            title = getString(
               if (usesCamera && scanning) R.string.error_qr_code_not_supported_title
                else R.string.error_qr_file_not_supported_title
            ),
            body = getString(R.string.qr_code_error_message)
                .makeLinks(learnMoreTextAndNoQrLink),
            positiveButtonText = getString(
                if (usesCamera && scanning) R.string.try_again
                else R.string.choose_another_file
            ),
            negativeButtonText = getString(
                if (usesCamera && !scanning) R.string.back_to_camera else R.string.back
            ),
            positiveButtonClickListener = {
                resetImageSelection()
                if (!scanning) showImagePicker()
            },
            negativeButtonClickListener = {
                resetImageSelection()
                if (!usesCamera || scanning) findNavController().popBackStack()
            },
            negativeButtonTextColor = R.color.CommonPassBlue
        )
    }
}
