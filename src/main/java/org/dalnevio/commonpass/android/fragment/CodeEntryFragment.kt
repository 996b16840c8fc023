/*
 * Lets the user type a code, submits it through CodeEntryViewModel and reports the outcome in a
 * dialog. onViewCreated either goes straight to onboarding when a code is already held and this is
 * not a reentry, or sets up the OTP field, the continue button and the keyboard. Pressing continue
 * disables input, shows a loading dialog and calls getPolicy. The result comes back through
 * policyLiveData to handlePolicyResult, which restores the controls and opens the message dialog.
 * Only the confirm button of a Valid result moves on to onboarding.
 */
package org.dalnevio.commonpass.android.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.kevinschildhorn.otpview.OTPView
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.viewmodel.CodeEntryViewModel
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.repos.PassRepo.LabCodeResult
import org.koin.androidx.viewmodel.ext.android.viewModel

class CodeEntryFragment : BaseToolbarFragment(MenuConfig.CodeEntryScreen()) {
    /**
     * Read lazily from the fragment's arguments through CodeEntryFragmentArgs.fromBundle, so
     * reentry is false when the caller did not set it.
     */
    private val fragmentArgs: CodeEntryFragmentArgs by navArgs()
    private val viewModel: CodeEntryViewModel by viewModel()

    /**
     * Set when continue is pressed and dismissed in handlePolicyResult once a Success arrives; it
     * stays null until the first submission.
     */
    var loadingDialog: Dialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.code_entry_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the keyboard resizes the window, the layout changes; posting the scroll runs it
        // after that layout pass, so it uses the final height and the bottom content stays in
        // view.
        requireView().findViewById<ScrollView>(R.id.scroll_view).addOnLayoutChangeListener(
            OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                v.post { v.scrollTo(0, v.height) }
            })
        // Consume all touches so the scroll view stays pinned to the bottom
        requireView().findViewById<ScrollView>(R.id.scroll_view)
            .setOnTouchListener(OnTouchListener { view: View?, motionEvent: MotionEvent? -> true })

        // A stored code skips this screen unless reentry is true, for example when a caller uses
        // actionGlobalCodeEntryFragment(reentry = true) to enter a new code.
        if (viewModel.alreadyHasCode() && !fragmentArgs.reentry) {
            findNavController().navigateSafely(
                CodeEntryFragmentDirections.actionCodeEntryFragmentToOnboardingFragment(),
                log
            )
        } else {
            // Both listeners keep the continue button enabled only while the field reports itself
            // filled.
            requireView().findViewById<OTPView>(R.id.otp_view).setOnFinishListener {
                requireView().findViewById<MaterialButton>(R.id.continue_button)
                    .setEnabled(requireView().findViewById<OTPView>(R.id.otp_view).isFilled)
            }

            requireView().findViewById<OTPView>(R.id.otp_view).setOnCharacterUpdatedListener { filled ->
                requireView().findViewById<MaterialButton>(R.id.continue_button).setEnabled(filled)
            }

            requireView().findViewById<MaterialButton>(R.id.continue_button).setOnClickListener { v ->
                requireView().findViewById<OTPView>(R.id.otp_view).setEnabled(false)
                requireView().findViewById<MaterialButton>(R.id.continue_button).setEnabled(false)
                loadingDialog = showLoadingDialog(getString(R.string.loading))

                viewModel.getPolicy(requireView().findViewById<OTPView>(R.id.otp_view).stringFromFields)
            }

            // The screen width in pixels goes to fitToWidth so the code fields are sized to fit
            // across the display.
            val displayMetrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels

            requireView().findViewById<OTPView>(R.id.otp_view).fitToWidth(width)

            val inputMethodManager =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Shows the keyboard at once so the user can type without tapping the field first.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

            loadingDialog?.dismiss()
            // Resize mode shrinks the layout above the keyboard, which fires the layout listener
            // above and keeps the continue button in view.
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }

    /**
     * Uses viewLifecycleOwner, so observation ends with the view, and this must run only once the
     * view exists.
     */
    override fun attachLiveDataObservers() {
        viewModel.policyLiveData.observe(viewLifecycleOwner) { policy ->
            handlePolicyResult(policy)
        }
    }

    private fun handlePolicyResult(policy: CPResult<LabCodeResult>) {
        // Success enables the field again, sets the button from whether the code is still
        // complete, calls recievedData and then shows the outcome; InProgress only calls
        // recievedData, and any other result changes nothing here.
        if (policy is CPResult.Success<LabCodeResult>) {
            requireView().findViewById<OTPView>(R.id.otp_view).setEnabled(true)
            val continueButton = requireView().findViewById<MaterialButton>(R.id.continue_button)
            continueButton
                .setEnabled(requireView().findViewById<OTPView>(R.id.otp_view).isFilled)
            loadingDialog?.dismiss()
            viewModel.recievedData()

            showMessageDialog(policy.data)
        } else if (policy is CPResult.InProgress) {
            viewModel.recievedData()
        }
    }

    private fun showMessageDialog(result: LabCodeResult) {
        // Inflating against the parent gives the popup its layout params without attaching it;
        // this local view shadows the fragment's view property, so the fragment's own widgets
        // below are reached through requireView().
        val parent: ViewGroup? = view?.parent as? ViewGroup
        val view: View = layoutInflater.inflate(R.layout.popup_dialog_layout, parent, false)

        view.findViewById<TextView>(R.id.title_text_view).visibility = View.VISIBLE

        // Valid repeats the code in the message, Invalid puts it in the title, and NetworkError
        // shows fixed text; both failure cases label the button as going back.
        when (result) {
            LabCodeResult.Valid -> {
                view.findViewById<TextView>(R.id.title_text_view)
                    .setText(resources.getString(R.string.code_confirm_title))
                view.findViewById<TextView>(R.id.message_text_view).setText(
                    resources.getString(
                        R.string.code_confirmation,
                        requireView().findViewById<OTPView>(R.id.otp_view).getStringFromFields()
                    )
                )
                view.findViewById<Button>(R.id.confirm_button)
                    .setText(resources.getString(R.string.continue_text))
            }
            LabCodeResult.Invalid -> {
                view.findViewById<TextView>(R.id.title_text_view).setText(
                    resources.getString(
                        R.string.code_error_title,
                        requireView().findViewById<OTPView>(R.id.otp_view).getStringFromFields()
                    )
                )
                view.findViewById<TextView>(R.id.message_text_view)
                    .setText(resources.getString(R.string.code_error))
                view.findViewById<Button>(R.id.confirm_button)
                    .setText(resources.getString(R.string.go_back))
            }
            LabCodeResult.NetworkError -> {
                view.findViewById<TextView>(R.id.title_text_view).text =
                    getString(R.string.network_error)
                view.findViewById<TextView>(R.id.message_text_view).text =
                    getString(R.string.network_error_message)
                view.findViewById<Button>(R.id.confirm_button)
                    .setText(resources.getString(R.string.go_back))
            }
        }

        val dialogBuilder = MaterialAlertDialogBuilder(requireContext())
        dialogBuilder.setView(view)
        val messageDialog: AlertDialog = dialogBuilder.create()
        messageDialog.window?.setGravity(Gravity.CENTER)

        view.findViewById<Button>(R.id.confirm_button).setOnClickListener { v ->
            messageDialog.dismiss()

            // Only a Valid code leaves the screen; otherwise the dialog just closes, and the field
            // enabled again on Success lets the user try another code.
            if (result == LabCodeResult.Valid) {
                findNavController().navigateSafely(
                    CodeEntryFragmentDirections.actionCodeEntryFragmentToOnboardingFragment(),
                    log
                )
            }
        }

        messageDialog.show()
    }

    override fun onResume() {
        super.onResume()
        refreshToolbarStyles()
    }

    override fun onPause() {
        super.onPause()
        // The focused view supplies the window token needed to hide the keyboard; with nothing
        // focused, the keyboard is left as it is.
        val view = activity?.currentFocus
        if (view != null) {
            val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
