package org.dalnevio.commonpass.android.fragment.labselect.qr

import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.extensions.cameraPermissionGranted

/**
 * Shows the camera preview and analyses its frames with the same barcode client as the file
 * import. Every frame holding a supported barcode goes to handleBarcodes with scanning = true.
 */
@Suppress("DEPRECATION")
abstract class ScannerFragment : GalleryFragment(), SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Open while the screen is resumed and camera permission is granted, null otherwise.
     */
    var camera: Camera? = null
        private set
    private var previewSize: Camera.Size? = null

    protected lateinit var statusTextView: TextView
    private var previewView: SurfaceView? = null

    private val barcodeScanner by lazy { BarcodeScanning.getClient() }

    /**
     * Frames are analysed only while scanning, and one at a time; frames arriving meanwhile are
     * dropped.
     */
    private var scanning = false
    private var analysing = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.scanner_fragment, container, false)
        previewView = view.findViewById(R.id.camera_preview)
        statusTextView = view.findViewById(R.id.status_text_view)
        return view
    }

    override fun onResume() {
        super.onResume()
        openCamera()
    }

    override fun onPause() {
        releaseCamera()
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        previewView = null
    }

    private fun openCamera() {
        if (camera != null || !requireContext().cameraPermissionGranted()) return
        val openedCamera = try {
            // Null when the device has no back-facing camera.
            Camera.open()
        } catch (e: RuntimeException) {
            // In use by another app or disabled by policy.
            log.e(e) { "Camera could not be opened" }
            null
        } ?: return
        camera = openedCamera
        previewSize = openedCamera.parameters.previewSize
        openedCamera.setPreviewCallback(this)
        previewView?.holder?.let { holder ->
            holder.addCallback(this)
            // The surface may still exist when coming back to this screen.
            if (holder.surface?.isValid == true) surfaceCreated(holder)
        }
        startScanning()
    }

    private fun releaseCamera() {
        scanning = false
        previewView?.holder?.removeCallback(this)
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    /**
     * Resumes the preview and frame analysis after stopScanning.
     */
    protected fun startScanning() {
        camera?.startPreview()
        scanning = true
    }

    /**
     * Stops frame analysis and freezes the preview on the last frame.
     */
    protected fun stopScanning() {
        scanning = false
        camera?.stopPreview()
    }

    /**
     * Clearing the selection after a failed scan (try again) scans again.
     */
    override fun resetImageSelection() {
        super.resetImageSelection()
        startScanning()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()
        } catch (e: IOException) {
            log.e(e) { "Camera preview could not be shown" }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        val size = previewSize
        if (!scanning || analysing || data == null || size == null) return
        analysing = true
        // Preview frames are NV21. QR codes are found in any orientation, so the frame is analysed
        // as the sensor gives it.
        val image = InputImage.fromByteArray(data, size.width, size.height, 0, InputImage.IMAGE_FORMAT_NV21)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val barcodes = barcodeParser.parseBarcodes(barcodeScanner.process(image).await())
                // Frames without a supported barcode are dropped and scanning goes on.
                if (scanning && barcodes.isNotEmpty()) {
                    handleBarcodes(barcodes, scanning = true)
                }
            } catch (e: Exception) {
                log.w(e) { "Camera frame could not be analysed" }
            } finally {
                analysing = false
            }
        }
    }
}
