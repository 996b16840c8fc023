/*
 * Starts creating a pass as soon as the view exists and then reacts to each result the view model
 * publishes. The request arrives as a JSON string in the navigation arguments. That string goes to
 * the view model and is parsed again in the success and error branches to choose where to navigate
 * next. A single loading dialog reference is shared across results: an in-progress result shows
 * it, and success or error dismisses it before leaving the screen.
 */
package org.dalnevio.commonpass.android.fragment.labselect

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.fragment.BaseToolbarFragment
import org.dalnevio.commonpass.android.fragment.EvidenceDetailsFragment
import org.dalnevio.commonpass.android.fragment.showLoadingDialog
import org.dalnevio.commonpass.android.viewmodel.PassCreationViewModel
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest
import org.koin.androidx.viewmodel.ext.android.viewModel

class PassCreationFragment : BaseToolbarFragment(MenuConfig.WithHomeNavigation()) {
    private val fragmentArgs by navArgs<PassCreationFragmentArgs>()

    /**
     * Null until the first in-progress result; each later result dismisses whatever dialog this
     * holds.
     */
    var loadingDialog: Dialog? = null
    private val viewModel by viewModel<PassCreationViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pass_creation, container,false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onViewCreated runs every time the view is created, so creation is requested again
        // whenever the view is rebuilt, not only on first entry.
        viewModel.createPass(fragmentArgs.passRequestJson)
    }


    //BEGIN LiveData observer!!------------------- -
    override fun attachLiveDataObservers() {
        // Tied to viewLifecycleOwner, so results are delivered only while the view exists and stop
        // when it is destroyed.
        viewModel.resultLiveData.observe(viewLifecycleOwner, {result -> handlePassCreationResult(result)})
    }
    //END LiveData observer!!----------------------

    private fun handlePassCreationResult(result: CPResult<String>) {
        if (result is CPResult.Success<String>) {
            loadingDialog?.dismiss()
            val passRequest = PreflightPassRequest.createFromJson(fragmentArgs.passRequestJson)
            // Passes -1 for selectedIndex rather than the action's default of 0, and derives the
            // pass type from the parsed request.
            val nav = PassCreationFragmentDirections.actionPassCreationFragmentToPassCardFragment(selectedIndex = -1, passType = PreflightPassRequest.getPassType(passRequest))
            findNavController().navigateSafely(nav, log)
        } else if (result is CPResult.Error) {
            loadingDialog?.dismiss()

            val creationRequest = PreflightPassRequest.createFromJson(fragmentArgs.passRequestJson)
            // Only a NotSatisfiedException yields detailed error data that includes the evidence
            // list. Any other exception falls back to a SomethingWentWrong error with an empty
            // message and no evidence list.
            val notSatisfiedException = result.exception as? NotSatisfiedException
            val resultData = notSatisfiedException?.let {
                EvidenceDetailsFragment.createErrorData(creationRequest.intentTemplate.expectingVaccination, resources, notSatisfiedException,creationRequest.evidenceList)
            } ?: EvidenceDetailsFragment.createErrorData(creationRequest.intentTemplate.expectingVaccination, resources, NotSatisfiedException.SomethingWentWrong("", null))

            // The request JSON is passed as null, so the result screen receives only the
            // serialized error data.
            val nav = PassCreationFragmentDirections.actionGlobalEvidenceResultFragment(resultData.jsonString, null)
            findNavController().navigateSafely(nav,log)



        } else if (result is CPResult.InProgress) {
            loadingDialog?.dismiss()
            // Dismissing before showing keeps repeated in-progress results from stacking dialogs.
            loadingDialog = showLoadingDialog(getString(R.string.creating_pass))
        } else if (result is CPResult.None) {

        }

    }


}
