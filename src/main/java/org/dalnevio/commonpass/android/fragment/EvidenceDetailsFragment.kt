/*
 * Displays the result of an evidence check that arrives as JSON in a navigation argument: a title,
 * a message with one bolded phrase and a support e-mail link, and a list of facts. A blank or null
 * errorCode marks the result as satisfied. That flag sets the continue label, whether cancel is
 * shown, and where each button navigates. The companion builds the EvidenceResultData values for
 * success and error cases. onViewCreated must set up the RecyclerView before binding, because
 * binding submits the facts to the lateinit adapter.
 */
package org.dalnevio.commonpass.android.fragment

import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.adapter.EvidenceViewAdapter
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.models.EvidenceResultData
import org.dalnevio.commonpass.models.getFactsForConfirmation
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.requests.PreflightPassRequest

class EvidenceDetailsFragment : BaseToolbarFragment(BaseToolbarFragment.MenuConfig.WithoutBackButton()) {

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: EvidenceViewAdapter

    private val fragmentArgs: EvidenceDetailsFragmentArgs by navArgs()
    /**
     * The JSON is parsed lazily, once per fragment instance. The first access comes from
     * isSatisfied during setupButtons.
     */
    private val evidenceDetailsData by lazy {
        EvidenceResultData.parseEvidenceResultData(
            fragmentArgs.evidenceDetailsJson
        )
    }

    /**
     * Null and blank both count as satisfied. createSuccessData passes null as the error code, and
     * getErrorJson passes the screen's code.
     */
    private fun isSatisfied() = evidenceDetailsData.errorCode.isNullOrBlank()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_evidence_details, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must come before bindEvidenceDetails. Otherwise viewAdapter would be read before
        // assignment and throw UninitializedPropertyAccessException.
        setupRecyclerView()

        setupButtons()

        bindEvidenceDetails(evidenceDetailsData)
    }

    private fun setupRecyclerView() {
        viewManager = LinearLayoutManager(context)
        viewAdapter = EvidenceViewAdapter(requireContext())

        requireView().findViewById<RecyclerView>(R.id.evidence_recycler_view).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    private fun setupButtons() {
        requireView().findViewById<MaterialButton>(R.id.continue_button).apply {
            // The same button acts as "create pass" on success and "close" on failure. The click
            // listener below branches on the same flag.
            this.text = resources.getText(if (isSatisfied()) R.string.create_pass else R.string.close)
        }

        requireView().findViewById<MaterialButton>(R.id.cancel_button).apply {
            this.isVisible = isSatisfied()
        }

        requireView().findViewById<MaterialButton>(R.id.continue_button).setOnClickListener {
            if (isSatisfied()) {
                // When passRequestJson is null, a satisfied click does nothing, because the
                // navigation sits inside let.
                fragmentArgs.passRequestJson?.let {json ->
                    val action =
                        EvidenceDetailsFragmentDirections.actionEvidenceResultFragmentToPassCreationFragment(
                            json
                        )
                    findNavController().navigateSafely(action, log)
                }
            } else {
                // An unsatisfied result leaves this screen and goes to the organization list.
                EvidenceDetailsFragmentDirections.actionGlobalOrganizationListFragment()
                    .also { directions ->
                        findNavController().navigateSafely(directions, log)
                    }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.cancel_button).setOnClickListener {
            if (isSatisfied()) {
                // On success, cancelling does not navigate directly. It first asks the user to
                // confirm giving up on the pass.
                showConfirmationDialog()
            } else {
                EvidenceDetailsFragmentDirections.actionGlobalOrganizationListFragment()
                    .also { directions ->
                        findNavController().navigateSafely(directions, log)
                    }
            }
        }
    }

    private fun bindEvidenceDetails(details: EvidenceResultData) {
        requireView().findViewById<MaterialTextView>(R.id.title_text_view).text = details.resultMessage

        requireView().findViewById<MaterialTextView>(R.id.message_text_view).text = SpannableStringBuilder(details.resultDescription).also {
            val whatWeBuild = getString(R.string.create_pass)

            // Checking contains first guarantees that indexOf returns a non-negative index. Only
            // the first occurrence is bolded, and a description without the phrase stays plain.
            if (details.resultDescription.contains(whatWeBuild)) {
                val index = details.resultDescription.indexOf(whatWeBuild)
                it.setSpan(
                    StyleSpan(Typeface.BOLD),
                    index,
                    index + whatWeBuild.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        // The support e-mail text is paired with a listener that passes the screen's errorCode to
        // launchEmail. It reads the lazily parsed evidenceDetailsData, not the details parameter.
        requireView().findViewById<TextView>(R.id.message_text_view).makeLinks(
            Pair(getString(R.string.support_email), View.OnClickListener {
                launchEmail(evidenceDetailsData.errorCode)
            })
        )

        val facts = details.getFactsForConfirmation()
        // The callback runs after the list is committed. It then notifies position facts.size, one
        // past the last fact; for example, facts at 0..2 give position 3.
        viewAdapter.submitList(facts) {
            viewAdapter.notifyItemChanged(facts.size)
        }
    }

    private fun showConfirmationDialog() {
        // The parent supplies layout parameters only. attachToRoot is false, so the dialog owns
        // the view.
        val view = layoutInflater.inflate(R.layout.popup_choice_dialog_layout,
            this.view?.parent as? ViewGroup,
            false)

        // Create the builder with custom view
        val builder = MaterialAlertDialogBuilder(requireContext())
        view.findViewById<TextView>(R.id.popup_choice_title).text = getString(R.string.mint_pass_confirm_title)
        view.findViewById<TextView>(R.id.popup_choice_message).text = getString(R.string.mint_pass_confirm_message)

        view.findViewById<Button>(R.id.popup_choice_confirm_button).text = getString(R.string.dont_create_pass)
        view.findViewById<Button>(R.id.popup_choice_cancel_button).text = getString(R.string.go_back)

        builder.setView(view)

        // Create the dialog
        val dialog = builder.create()
        // window is nullable, so gravity is applied only if the dialog has a window at this point.
        dialog.window?.setGravity(Gravity.CENTER)

        // Set click listeners
        view.findViewById<Button>(R.id.popup_choice_confirm_button).setOnClickListener {
            // Confirming abandons pass creation by navigating to the organization list, then the
            // dialog is closed.
            EvidenceDetailsFragmentDirections.actionGlobalOrganizationListFragment()
                .also { directions ->
                    findNavController().navigateSafely(directions, log)
                }
            dialog.dismiss()
        }

        view.findViewById<Button>(R.id.popup_choice_cancel_button).setOnClickListener {
            dialog.dismiss()
        }

        // Show the dialog
        dialog.show()
    }

    companion object {
        fun createSuccessData(
            resources: Resources,
            passRequest: PreflightPassRequest? = null
        ): EvidenceResultData {
            // isVax is false when there is no request or no intentTemplate; otherwise it takes the
            // template's expectingVaccination. The when handles the null that plain let passes
            // through.
            val isVax = passRequest?.intentTemplate.let {
                when (it) {
                    null -> false
                    else -> it.expectingVaccination
                }
            }

            // The last argument is a null error code, so a fragment showing this data treats it as
            // satisfied. A missing request yields an empty evidence list.
            return EvidenceResultData(
                isVax,
                resources.getString(R.string.youre_almost_done_exclamation),
                resources.getString(R.string.pass_creation_confirmation_message),
                passRequest?.evidenceList ?: emptyList(),
                null
            )
        }

        fun createErrorData(
            forVax: Boolean,
            resources: Resources,
            exception: NotSatisfiedException,
            evidence: List<Evidence>? = null
        ): EvidenceResultData {
            // ServerResult builds its screen from the exception itself. CouldntConnect and every
            // other subtype build theirs from resources and the exception's code, the latter as a
            // generic failure.
            return when (exception) {
                is NotSatisfiedException.ServerResult -> {
                    getErrorJson(
                        forVax,
                        ErrorScreenInfo.FromException(exception),
                        evidence
                    )
                }
                is NotSatisfiedException.CouldntConnect -> {
                    getErrorJson(
                        forVax,
                        ErrorScreenInfo.CouldNotConnect(
                            resources,
                            exception.code
                        ),
                        evidence
                    )
                }
                else -> {
                    getErrorJson(
                        forVax,
                        ErrorScreenInfo.SomethingWentWrong(
                            resources,
                            exception.code
                        ),
                        evidence
                    )
                }
            }

        }

        private fun getErrorJson(
            forVax: Boolean,
            errorScreenInfo: ErrorScreenInfo,
            evidence: List<Evidence>? = null
        ): EvidenceResultData {
            // The description gets the code appended in parentheses; for example, description "Try
            // again" with code "42" becomes "Try again (42)". The same code becomes errorCode,
            // which marks the result as not satisfied unless the code is blank.
            return EvidenceResultData(
                forVax,
                errorScreenInfo.message,
                "${errorScreenInfo.description} (${errorScreenInfo.code})",
                evidence ?: emptyList(),
                errorScreenInfo.code
            )
        }
    }
}
