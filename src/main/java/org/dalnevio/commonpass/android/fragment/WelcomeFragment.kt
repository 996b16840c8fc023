/*
 * First screen shown to a user who has not entered a code, offering to enter one or to continue
 * without one. If the view model already holds a code, the screen forwards straight to code entry.
 * Continuing without a code goes through a confirmation dialog, shows a loading dialog and
 * requests a policy. The result arrives through policyLiveData, which closes the loading dialog
 * and, on success, moves to onboarding.
 */
package org.dalnevio.commonpass.android.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.databinding.WelcomeFragmentBinding
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.viewmodel.CodeEntryViewModel
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.repos.PassRepo
import org.koin.androidx.viewmodel.ext.android.viewModel

class WelcomeFragment : BaseToolbarFragment(MenuConfig.WithoutHomeNavigation()) {

    private var binding: WelcomeFragmentBinding? = null
    private val viewModel by viewModel<CodeEntryViewModel>()
    /**
     * Kept across the policy request so the result handler can close it.
     */
    var loadingDialog: Dialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = WelcomeFragmentBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        log.d { "Opened welcome frag" }
        // The forward to code entry happens before the buttons are wired, and their listeners are
        // still set afterward.
        if (viewModel.alreadyHasCode()) {
            findNavController().navigateSafely(
                WelcomeFragmentDirections.actionWelcomeFragmentToCodeEntryFragment(false),
                log
            )
        }

        binding?.run {
            enterCodeButton.setOnClickListener {
                findNavController().navigateSafely(
                    WelcomeFragmentDirections.actionWelcomeFragmentToCodeEntryFragment(false),
                    log
                )
            }
            continueButton.setOnClickListener {
                showContinueWithoutCodeDialog()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun attachLiveDataObservers() {
        viewModel.let {
            it.policyLiveData.observe(viewLifecycleOwner) { result ->
                handlePolicyResult(result)
            }
        }
    }

    /**
     * Both success and error close the loading dialog, but only success navigates. Any other
     * result leaves the dialog showing.
     */
    private fun handlePolicyResult(result: CPResult<PassRepo.LabCodeResult>) {
        when (result) {
            is CPResult.Success -> {
                loadingDialog?.dismiss()
                findNavController().navigateSafely(
                    WelcomeFragmentDirections.actionWelcomeFragmentToOnboardingFragment(),
                    log
                )
            }
            is CPResult.Error -> {
                loadingDialog?.dismiss()
            }
            else -> {}
        }
    }

    private fun showContinueWithoutCodeDialog() {
        // The positive action stores the loading dialog before issuing the request, so the
        // observer can dismiss it when the result arrives.
        showPopupChoiceDialog(
            title = R.string.continue_without_title,
            body = R.string.continue_without_message,
            positiveButtonTextResId = R.string.continue_text,
            negativeButtonTextResId = R.string.back,
            positiveButtonClickListener = {
                loadingDialog = showLoadingDialog(message = getString(R.string.loading))
                viewModel.getPolicy("DEFAUL")
            }
        )
    }
}
