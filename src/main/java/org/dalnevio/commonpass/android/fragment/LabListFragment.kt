/*
 * Shows a searchable list of labs parsed from navigation arguments and drives the
 * evidence-gathering flow once the user picks one. Picking a row calls the view model's selectLab.
 * The fragment then reacts to five LiveData streams: checklist steps lead to a gateway fetch,
 * browser authorization or a health record fetch. Those produce an evidence list, which is checked
 * against the policy, and the outcome is shown on the evidence result screen. Errors funnel
 * through handleException, which may first offer a debugging-consent dialog. A single
 * loadingDialog field is shared by every step, and each step dismisses the previous dialog before
 * showing a new one.
 */
package org.dalnevio.commonpass.android.fragment

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.launch

import org.dalnevio.commonpass.EvidenceCheckListRequirement
import org.dalnevio.commonpass.EvidenceChecklist
import org.dalnevio.commonpass.EvidenceResult
import org.dalnevio.commonpass.LabAuthorizationException
import org.dalnevio.commonpass.getEnvironment
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.adapter.LabListAdapter
import org.dalnevio.commonpass.android.databinding.LabListFragmentBinding
import org.dalnevio.commonpass.android.databinding.PopupDialogLayoutBinding
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.viewmodel.LabListViewModel
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.commontrust.auth.CommonTrustAuthorizationStatus
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway
import org.dalnevio.commonpass.commontrust.models.DataSourceType
import org.dalnevio.commonpass.commontrust.models.Lab
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.models.EvidenceResultData
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.Policy
import org.koin.androidx.viewmodel.ext.android.getViewModel

class LabListFragment : BaseToolbarFragment(MenuConfig.WithHomeNavigation()) {
    private val fragmentArgs: LabListFragmentArgs by navArgs()

    /**
     * Parsed once, on first use, from the JSON navigation argument; its vaccineExpected flag picks
     * the vaccine or test wording for titles, progress messages and error screens.
     */
    private val policy by lazy { Policy.createFromJson(fragmentArgs.policyJson) }

    private val directLabList by lazy { Lab.createListFromJson(fragmentArgs.directLabListJson) }

    /**
     * Taken from the hosting activity through Koin rather than from this fragment, so it lives
     * longer than this view; onDestroyView calls clear on it.
     */
    private val viewModel: LabListViewModel by lazy {
        this.requireActivity().getViewModel<LabListViewModel>()
    }

    /**
     * Null outside the onCreateView to onDestroyView window; callbacks reach it through ?.let, so
     * late callbacks do nothing instead of touching a destroyed view.
     */
    private var binding: LabListFragmentBinding? = null

    private var viewAdapter: LabListAdapter? = null

    private fun isForVaccineRecord(): Boolean {
        return policy.vaccineExpected
    }

    /**
     * Holds at most one progress dialog; every code path that shows a new one dismisses the old
     * one first, so dialogs don't stack.
     */
    var loadingDialog: Dialog? = null

    var somethingWrongDialog: Dialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val localBinding = LabListFragmentBinding.inflate(inflater, container, false)
        binding = localBinding

        return localBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.let { localBinding ->
            val titleText = if (isForVaccineRecord()) {
                R.string.find_vaccine_provider
            } else {
                R.string.find_test_provider
            }
            localBinding.labListTitle.setText(titleText)

            setupListArea(localBinding)

            configureFacilitySearch(localBinding)
        }

        // Must run after setupListArea has created viewAdapter; otherwise the safe call in
        // updateList would quietly skip the initial list.
        updateList(directLabList)
    }

    private fun setupListArea(binding: LabListFragmentBinding) {
        val context = requireContext()
        val layoutManager = LinearLayoutManager(context)
        binding.recyclerView.layoutManager = layoutManager
        val divider = DividerItemDecoration(context, layoutManager.orientation)
        val dividerLineDrawable = ContextCompat.getDrawable(
            context,
            R.drawable.divider_transparent_20dp
        )
        // getDrawable can return null, in which case the decoration keeps its default divider.
        if (dividerLineDrawable != null) {
            divider.setDrawable(dividerLineDrawable)
        }
        binding.recyclerView.addItemDecoration(divider)

        viewAdapter = LabListAdapter(
            ::onRowItemClick,
            ::onFooterClick
        )

        binding.recyclerView.adapter = viewAdapter

        // The footer shown in the empty state opens the same explanation popup as the adapter's
        // footer row.
        binding.emptyHelpFooter.root.setOnClickListener(::onFooterClick)
    }

    private fun configureFacilitySearch(binding: LabListFragmentBinding) {
        binding.facilitySearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Filtering always starts again from the full list, so deleting characters widens
                // the results; the match is a case-insensitive prefix, so "st" matches "St. Clair
                // Lab" but not "Best Lab".
                var filtered = directLabList
                if (!sequence.isNullOrEmpty()) {
                    filtered = filtered.filter { lab ->
                        lab.name.startsWith(sequence.toString(), ignoreCase = true)
                    }
                }
                updateList(filtered)
            }

            // TextWatcher requires this callback, but filtering is done only in onTextChanged.
            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs before binding is cleared; the loading dialog is dismissed so it doesn't outlive
        // the view that showed it.
        viewModel.clear()
        loadingDialog?.dismiss()
        binding = null
    }

    private fun updateList(labs: List<Lab>) {
        // The visibility updates run in submitList's commit callback, after the adapter has
        // applied the new list; they use the labs passed in, not the adapter's contents.
        viewAdapter?.submitList(labs) {
            val empty = labs.isEmpty()
            binding?.let { localBinding ->
                localBinding.empty.visibility = if (empty) View.VISIBLE else View.GONE

                // Chooses between two empty messages: one when no filter is typed (the list itself
                // is empty) and one when the filter matched nothing.
                val filterText = localBinding.facilitySearch.text

                localBinding.emptyText.setText(
                    if (filterText.isNullOrEmpty()) {
                        R.string.no_facilities_to_display_title
                    } else {
                        R.string.no_matching_facilities_title
                    }
                )

                localBinding.recyclerView.visibility = when (empty) {
                    // INVISIBLE rather than GONE keeps the list's space in the layout while the
                    // empty view shows.
                    true -> View.INVISIBLE
                    false -> View.VISIBLE
                }
            }
        }
    }

    override fun attachLiveDataObservers() {
        // All observers are bound to viewLifecycleOwner, so they stop on onDestroyView and are
        // added again if the view is recreated.
        viewModel.evidenceChecklistLiveData.observe(viewLifecycleOwner, ::handleEvidenceChecklistResultUpdate)

        viewModel.authorizingLabLiveData.observe(viewLifecycleOwner, ::handleAuthorizingLabUpdate)

        viewModel.evidenceListLiveData.observe(viewLifecycleOwner, ::handleEvidenceListResult)

        viewModel.evidenceSatisfactionLiveData.observe(viewLifecycleOwner, ::handleEvidenceSatisfactionResult)

        viewModel.debuggingConsentLiveData.observe(viewLifecycleOwner, ::handleDebugConsentResult)
    }

    private fun handleEvidenceChecklistResultUpdate(result: CPResult<EvidenceChecklist>) {
        when (result) {
            is CPResult.Success -> {
                handleEvidenceChecklistUpdate(result.data)
            }
            is CPResult.Error -> {
                // Only a LabAuthorizationException goes on to the error path; any other exception
                // type casts to null, and handleEvidenceChecklistException ignores it.
                handleEvidenceChecklistException(result.exception as? LabAuthorizationException)
            }
            else -> {
                // Other result states are acted on only when they carry an errorException; a
                // non-NotSatisfiedException error is shown as CouldntConnect using its message.
                result.errorException?.let { exception ->
                    handleException(
                        exception = exception,
                        fallbackException = NotSatisfiedException.CouldntConnect(
                            exception.localizedMessage ?: "Couldn't Connect"
                        )
                    )
                }
            }
        }
    }

    private fun handleEvidenceChecklistUpdate(evidenceChecklist: EvidenceChecklist) {
        // Each checklist reports one next requirement, and this dispatch asks the view model for
        // the matching step; a null lab, data source, gateway or summary leaves the flow where it
        // is.
        when (evidenceChecklist.nextRequirement) {
            EvidenceCheckListRequirement.FULFILLED -> {
                evidenceChecklist.healthRecordSummary?.let { healthRecordSummary ->
                    viewModel.requestEvidence(healthRecordSummary)
                }
            }
            EvidenceCheckListRequirement.NEEDS_GATEWAY -> {
                // Only the first data source of type CH_DIRECT is used; a lab with none triggers
                // no gateway fetch.
                evidenceChecklist.lab?.let { lab ->
                    val contentHubDataSource = lab.datasources.firstOrNull { datasource ->
                        datasource.type == DataSourceType.CH_DIRECT
                    }

                    contentHubDataSource?.let { dataSource ->
                        viewModel.fetchDataSourceGateway(dataSource.uuid)
                    }
                }
            }
            EvidenceCheckListRequirement.NEEDS_AUTHORIZATION -> {
                evidenceChecklist.dataSourceGateway?.let { dataSourceGateway ->
                    beginAuthorizationIfNeeded(dataSourceGateway, evidenceChecklist.userAlias)
                }
            }
            EvidenceCheckListRequirement.NEEDS_HEALTH_RECORD -> {
                viewModel.fetchHealthRecord(evidenceChecklist)
            }
            else -> {}
        }
    }

    private fun beginAuthorizationIfNeeded(dataSourceGateway: DataSourceGateway, userAlias: String) {
        // Runs in the view model's scope, which can outlive this view; a requireContext call made
        // after detach throws inside the try and lands in the catch, where context?.let skips the
        // toast.
        viewModel.viewModelScope.launch {
            when (viewModel.checkAuthorizationStatus()) {
                CommonTrustAuthorizationStatus.Authorized -> {
                    log.i { "Already authorized" }
                    viewModel.markAsAuthorized()
                }
                CommonTrustAuthorizationStatus.NeedsAuthorization -> {
                    try {
                        val customTabsIntent = CustomTabsIntent.Builder().build()

                        // Sets the app as the referrer of the Custom Tab, built from the package
                        // name as an android-app URI.
                        customTabsIntent.intent.putExtra(
                            Intent.EXTRA_REFERRER,
                            Uri.parse("android-app://${requireContext().packageName}")
                        )

                        val authorizationRequest = viewModel.startAuthorization(dataSourceGateway, userAlias)
                        val uri = Uri.parse(authorizationRequest.authorizationUrlString)

                        customTabsIntent.launchUrl(requireContext(), uri)

                        // The progress dialog is dismissed once the browser is launched, because
                        // the user continues in the Custom Tab.
                        loadingDialog?.dismiss()

                        log.i { "Launching authorization uri: $uri" }
                    } catch (e: Exception) {
                        log.e(e) { "Trouble starting authorization: $e" }
                        context?.let { context ->
                            loadingDialog?.dismiss()

                            Toast.makeText(
                                context,
                                R.string.could_not_start_lab_authorization,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    private fun handleEvidenceChecklistException(exception: LabAuthorizationException?) {
        exception?.let {
            // Every LabAuthorizationException is reported as CouldntConnect, carrying its
            // localized message.
            handleException(NotSatisfiedException.CouldntConnect(exception.localizedMessage))
        }
    }

    private fun handleAuthorizingLabUpdate(authorizingLab: Boolean) {
        // A false value does nothing here, so any dialog already showing stays until a later step
        // dismisses it.
        if (authorizingLab) {
            loadingDialog?.dismiss()
            val message = getString(
                when (isForVaccineRecord()) {
                    true -> R.string.verifying_vaccine_records
                    else -> R.string.verifying_test_results
                }
            )
            loadingDialog = showLoadingDialog(
                message = message
            )
        }
    }

    private fun handleEvidenceListResult(result: CPResult<List<Evidence>>) {
        when (result) {
            is CPResult.Success -> {
                // A successful evidence list is checked against this screen's policy; the outcome
                // arrives through evidenceSatisfactionLiveData.
                viewModel.checkPolicySatisfaction(policy, result.data)
            }
            is CPResult.Error -> {
                handleException(result.exception)
            }
            else -> {}
        }
    }

    private fun handleEvidenceSatisfactionResult(result: CPResult<EvidenceResult>) {
        // Any outcome ends the verification step, so the progress dialog is dismissed before
        // either branch runs.
        loadingDialog?.dismiss()
        when (result) {
            is CPResult.Success -> {
                if (result.data.satisfied) {
                    navigateToEvidenceResult(
                        EvidenceDetailsFragment.createSuccessData(resources, result.data.passRequest),
                        passRequestJson = result.data.passRequest.jsonString
                    )
                } else {
                    // An unsatisfied result becomes SomethingWentWrong carrying the pass request
                    // JSON, so handleException offers the debugging-consent dialog instead of
                    // navigating at once.
                    handleException(
                        exception = NotSatisfiedException.SomethingWentWrong(
                            "Some requirements are not applicable and/or satisfied",
                            jsonString = result.data.passRequest.jsonString
                        )
                    )
                }
            }
            is CPResult.Error -> {
                handleException(result.exception)
            }
            else -> {}
        }
    }

    /**
     * A non-null value means the debugging consent started from handleException has finished; the
     * fragment then shows the error screen, using the evidence list's error if it has one.
     */
    private fun handleDebugConsentResult(result: String?) {
        result?.let {
            loadingDialog?.dismiss()
            val listValue = viewModel.evidenceListLiveData.value
            navigateWithException(
                exception = listValue?.errorException,
                fallbackException = NotSatisfiedException.SomethingWentWrong(null, null)
            )
        }
    }

    private fun onRowItemClick(view: View) {
        // The row's adapter position selects the lab; if binding is null, position 0 is used.
        val position = binding?.recyclerView?.getChildAdapterPosition(view) ?: 0
        val lab = viewAdapter?.getItem(position)
        lab?.let {
            loadingDialog?.dismiss()
            loadingDialog = showLoadingDialog(
                message = getString(R.string.connecting_to, lab.name)
            )

            viewModel.selectLab(it)
        }
    }

    /**
     * Inflates the popup layout with the clicked view's parent only for layout parameters (attach
     * is false), then shows it centered with a back button that closes it.
     */
    private fun onFooterClick(view: View) {
        val binding = PopupDialogLayoutBinding.inflate(
            layoutInflater,
            view.parent as? ViewGroup,
            false
        )

        binding.titleTextView.setText(R.string.why_isnt_my_provider_listed)
        binding.messageTextView.setText(R.string.we_are_working_to_expand_our_lab_network)
        binding.confirmButton.setText(R.string.back)

        val alertDialogBuilder = MaterialAlertDialogBuilder(requireContext()).apply {
            setView(binding.root)
        }

        val dialog = alertDialogBuilder.create().apply {
            window?.setGravity(Gravity.CENTER)
        }

        binding.confirmButton.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * A SomethingWentWrong error first asks the user whether to send results: confirm shows a
     * sending progress dialog and calls consentToDebugging, which later reaches
     * handleDebugConsentResult; cancel goes straight to the error screen. Any other error, or
     * null, goes straight to the error screen.
     */
    private fun handleException(
        exception: Throwable?,
        fallbackException: NotSatisfiedException = NotSatisfiedException.IssueGettingEvidence("Couldn't Process")
    ) {
        (exception as? NotSatisfiedException.SomethingWentWrong)?.let { somethingWrong ->
            val messageResId = when (isForVaccineRecord()) {
                true -> R.string.something_went_wrong_vaccine_records_dialog_message
                else -> R.string.something_went_wrong_test_results_dialog_message
            }

            somethingWrongDialog = showSomethingWentWrongDialog(
                message = getString(messageResId),
                confirmButton = {
                    somethingWrongDialog?.dismiss()

                    loadingDialog?.dismiss()
                    loadingDialog = showLoadingDialog(
                        message = getString(R.string.sending_results)
                    )

                    viewModel.consentToDebugging(somethingWrong)
                },
                cancelButton = {
                    somethingWrongDialog?.dismiss()
                    navigateWithException(
                        exception = somethingWrong,
                        fallbackException = fallbackException
                    )
                }
            )
        } ?: run {
            navigateWithException(
                exception = exception,
                fallbackException = fallbackException
            )
        }
    }

    private fun navigateWithException(
        exception: Throwable?,
        fallbackException: NotSatisfiedException
    ) {
        // In a testing environment the full stack trace is also shown as a toast before
        // navigating.
        if (getEnvironment().isTesting) {
            exception?.let { exception ->
                Toast.makeText(requireContext(), exception.stackTraceToString(), Toast.LENGTH_LONG).show()
            }
        }

        // Evidence gathered so far is passed to the error screen only when the last evidence-list
        // result was a success.
        val evidenceDataList = when (val evidenceListLiveData = viewModel.evidenceListLiveData.value) {
            is CPResult.Success -> evidenceListLiveData.data
            else -> null
        }
        // Any exception that isn't a NotSatisfiedException, including null, is replaced by the
        // fallback; for example, a plain IOException with the default fallback becomes
        // IssueGettingEvidence("Couldn't Process").
        val castException = exception as? NotSatisfiedException ?: fallbackException
        navigateToEvidenceResult(
            evidenceResultData = EvidenceDetailsFragment.createErrorData(
                policy.vaccineExpected,
                resources,
                castException,
                evidenceDataList
            )
        )
    }

    /**
     * passRequestJson is supplied only on the success path; error screens leave it null.
     */
    private fun navigateToEvidenceResult(evidenceResultData: EvidenceResultData, passRequestJson: String? = null) {
        val action = LabListFragmentDirections.actionGlobalEvidenceResultFragment(
            evidenceDetailsJson = evidenceResultData.jsonString,
            passRequestJson = passRequestJson
        )
        findNavController().navigateSafely(action, log)
    }
}
