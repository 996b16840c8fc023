/*
 * Shows an instructions screen whose next button leads to the QR scanner, asking for the camera
 * permission first when it is not yet held. On a tap, a held permission goes straight to
 * navigation. Otherwise the registered request is launched, and its callback either navigates or
 * shows a blocking dialog that can open the app's system settings page. Navigation forwards the
 * policyJson from this screen's own arguments to the scan screen.
 */
package org.dalnevio.commonpass.android.fragment.labselect.qr

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.extensions.cameraPermissionGranted
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.fragment.BaseToolbarFragment

class QRScanInstructionsFragment :
    BaseToolbarFragment(BaseToolbarFragment.MenuConfig.WithHomeNavigation()) {

    /**
     * Registered as a field so it exists before the fragment is created, as the activity result
     * API requires. The callback runs only after launch is called from the button listener.
     */
    private val cameraPermissionsRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            navigateToCamera()
        } else {
            showNoPermissionsDialog()
        }
    }

    /**
     * Read lazily from the fragment's arguments on first access, which happens only when
     * navigating to the camera.
     */
    private val fragmentArgs: QRScanInstructionsFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_qr_scan_instructions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.next_button).setOnClickListener {
            if (requireContext().cameraPermissionGranted()) {
                navigateToCamera()
            } else {
                cameraPermissionsRequest.launch(Manifest.permission.CAMERA)
            }
        }
    }

    private fun navigateToCamera() {
        val action = QRScanInstructionsFragmentDirections
            .actionQRScanInstructionsFragmentToQRScanFragment(fragmentArgs.policyJson)
        findNavController().navigateSafely(action, log)
    }

    private fun showNoPermissionsDialog() {
        val dialogView = layoutInflater.inflate(
            R.layout.no_permission_dialog_layout,
            view?.parent as? ViewGroup,
            false
        )

        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.window?.setGravity(Gravity.CENTER)
        // Together with the next line this means back presses and outside taps do nothing, so the
        // dialog closes only through its two buttons.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        dialogView.findViewById<Button>(R.id.confirm_button).setOnClickListener {
            dialog.dismiss()
            // The "package" URI carrying this app's package name points the settings screen at
            // this app's details page, where the user can grant the camera permission.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", context?.packageName, null)
            intent.data = uri
            startActivity(intent)
        }

        dialogView.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
}
