/*
 * Shows the user's saved passes in a list sectioned by pass type, and puts terms acceptance and an
 * app-version check in front of pass creation. When the view is created, the list and its
 * scroll-driven create button are set up, and then either the terms dialog or the version check
 * runs. Pass data arrives through the view model's LiveData and goes into the adapter. After each
 * committed list, a range map of indexes per type is rebuilt, and item selection uses it to turn
 * an absolute list position into a position within one type. The view binding exists only between
 * onCreateView and onDestroyView, so every use of it goes through a null-safe call.
 */
package org.dalnevio.commonpass.android.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.launch
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.adapter.PassListAdapter
import org.dalnevio.commonpass.android.adapter.PassListListener
import org.dalnevio.commonpass.android.databinding.PassListBinding
import org.dalnevio.commonpass.android.extensions.makeLinks
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.extensions.showConsentSummary
import org.dalnevio.commonpass.android.extensions.showPrivacyPolicy
import org.dalnevio.commonpass.android.extensions.showTermsOfUse
import org.dalnevio.commonpass.android.extensions.updateExtendStateForVerticalScrollChange
import org.dalnevio.commonpass.android.viewmodel.PassListViewModel
import org.dalnevio.commonpass.getAppUrl
import org.dalnevio.commonpass.models.PassInfoContainer
import org.dalnevio.commonpass.models.PassType
import org.dalnevio.commonpass.models.name
import org.dalnevio.commonpass.models.passDescription
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.math.absoluteValue

/**
 * Applies clickable link spans to this view's current text, pairing each link text with its tap
 * handler, through the CharSequence makeLinks extension. The movement method must be set so that
 * taps on the spans reach their listeners, and the text is stored as SPANNABLE so the spans are
 * kept.
 */
fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
	val spannableString = text.makeLinks(*links)
	movementMethod = LinkMovementMethod.getInstance()
	setText(spannableString, TextView.BufferType.SPANNABLE)
}

/**
 * Home screen fragment that receives list taps, deletions and create requests from the adapter
 * through PassListListener.
 */
class PassListFragment : BaseToolbarFragment(BaseToolbarFragment.MenuConfig.HomeScreen()), PassListListener {

    /**
     * Null whenever the binding is null, that is, before onCreateView and after onDestroyView.
     */
    override val toolbar: MaterialToolbar? get() {
        return binding?.toolbar
    }

    private val viewModel: PassListViewModel by viewModel()

    /**
     * Cleared in onDestroyView so the fragment does not keep the destroyed view tree alive.
     */
    private var binding: PassListBinding? = null
    private lateinit var adapter: PassListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private var scrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Holds the section range for each pass type from the last list the adapter committed. It
     * stays null until the first list arrives, and until then item taps do nothing.
     */
    private var passTypeRangeMap: Map<PassType, IntRange>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = PassListBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.let { b ->
            setupRecyclerView(b)
            b.bttnCreateNewPass.setOnClickListener { onNewSelected() }
        }

        // The terms dialog comes first. showTermsDialog returns Unit, which is non-null, so the
        // run branch and its version check execute only when the view model reports no terms to
        // accept.
        viewModel.getTermsIfNeeded()?.let {
            showTermsDialog()
        } ?: run {
            checkForNewVersion()
        }
    }

    private fun setupRecyclerView(b: PassListBinding) {

        layoutManager = LinearLayoutManager(context)
        adapter = PassListAdapter(requireContext(), this)
        b.recyclerView.layoutManager = layoutManager
        b.recyclerView.adapter = adapter
        scrollListener = object : RecyclerView.OnScrollListener() {
            // Offset reported once the first item has scrolled off screen, because its top can no
            // longer be measured. It is 0 when no context is attached.
            val fallbackScrollIfFirstItemNotVisible =
                context?.resources?.getDimensionPixelSize(
                    R.dimen.extended_fab_shrink_scroll_threshold
                ) ?: 0

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                layoutManager.apply {
                    val firstVisibleItemPosition = findFirstVisibleItemPosition()
                    // Example: with item 0 visible and its top at -40 px, the offset is 40. Once
                    // item 2 is the first visible item, the dimension value is used instead. When
                    // nothing is visible, the position is -1, no view is found and the offset is
                    // 0.
                    val scrollOffset = if (firstVisibleItemPosition > 0) {
                        fallbackScrollIfFirstItemNotVisible
                    } else {
                        findViewByPosition(firstVisibleItemPosition)?.top?.absoluteValue ?: 0
                    }
                    binding?.bttnCreateNewPass?.apply {
                        updateExtendStateForVerticalScrollChange(scrollOffset)
                    }
                }
            }
        }
        // The cast unwraps the nullable field assigned just above.
        b.recyclerView.addOnScrollListener(scrollListener as RecyclerView.OnScrollListener)
    }

    override fun onResume() {
        super.onResume()
        // The fragment's own toolbar replaces the activity toolbar while this screen is in front,
        // and onPause makes the activity toolbar visible again for other screens.
        getActivityToolbar()?.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        getActivityToolbar()?.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun attachLiveDataObservers() {
        viewModel.passLiveData.observe(viewLifecycleOwner) {
            processPassListChange(it)
        }
    }

    private fun processPassListChange(passList: List<PassInfoContainer>?) {

        // A null list is treated like an empty one: the empty-state view shows and the list
        // becomes INVISIBLE, which keeps its layout space, unlike GONE.
        binding?.empty?.visibility = if (passList == null) {
            View.VISIBLE
        } else if (passList.isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        binding?.recyclerView?.visibility = if (passList == null) {
            View.INVISIBLE
        } else if (passList.isEmpty()) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }

        passList?.let {
            // The callback runs after the diff is committed, so the ranges are computed from the
            // list the adapter now holds.
            adapter.submitList(it) {

                // submitList will call DiffUtil to compute changes automatically, which may  not handle
                // section's header's representations as expected. So in this listener we will manually
                // call notifyItemRangeChanged to update each section individually
                createPassTypeRangeMap(it).let { newMap ->
                    newMap.forEach {
                        val (k, v) = it
                        // Only sections whose range changed are redrawn. For example, VACCINE
                        // moving from 1..2 to 1..3 triggers notifyItemRangeChanged(1, 3). A type
                        // that is missing from the new list gets no notification here.
                        if (v != passTypeRangeMap?.get(k)) {
                            adapter.notifyItemRangeChanged(v.first, v.count())
                        }
                    }
                    // Stored after the comparison, so the next update compares against this map
                    // and onItemSelected sees the current section starts.
                    passTypeRangeMap = newMap
                }
            }
        }
    }

    /**
     * Builds the span from each type's first index to its last index for FLIGHT, VACCINE and TEST,
     * in that order, matching on the type's name string. Example: [FLIGHT, VACCINE, VACCINE, TEST]
     * gives FLIGHT 0..0, VACCINE 1..2 and TEST 3..3. The span assumes a type's items sit next to
     * each other. Types with no items get no entry, and a null list yields an empty map.
     */
    private fun createPassTypeRangeMap(passList: List<PassInfoContainer>?): Map<PassType, IntRange> {
        passList?.let {
            val map = linkedMapOf<PassType, IntRange>()
            listOf(PassType.FLIGHT, PassType.VACCINE, PassType.TEST).forEach { passType ->
                it.indexOfFirst { container -> container.passDetail.passType == passType.name }
                    .let { firstIndex ->
                        if (firstIndex > -1) {
                            val lastIndex =
                                it.indexOfLast { container -> container.passDetail.passType == passType.name }
                            map[passType] = firstIndex..lastIndex
                        }
                    }
            }
            return map
        } ?: run {
            return emptyMap()
        }
    }

    private fun showDeleteDialog(
        pass: PassInfoContainer,
        buttonListener: () -> Unit,
    ) {
        // Inflated against the parent of the fragment's view only to get layout parameters;
        // attachToRoot is false because the dialog takes ownership of the view.
        val dialogView = layoutInflater.inflate(
            R.layout.delete_dialog_layout,
            view?.parent as? ViewGroup,
            false
        )

        // The first subtitle uses the pass's own description when it has one. Otherwise it falls
        // back to a title chosen by type: VACCINE gets the vaccination text, and every other type
        // string gets the test text.
        val hasDescription = pass.passDescription.isNotEmpty()

        @StringRes val titleId = when (pass.passDetail.passType) {
            PassType.VACCINE.name -> {
                R.string.vaccination_pass_for_general_use
            }
            else -> {
                R.string.test_for_general_use
            }
        }

        with(dialogView) {
            findViewById<MaterialTextView>(R.id.subtitle_one).text =
                if (hasDescription) pass.passDescription else this@PassListFragment.resources.getString(titleId)
            findViewById<MaterialTextView>(R.id.subtitle_two).text = pass.name
        }

        val alertDialogBuilder = MaterialAlertDialogBuilder(requireContext())
        alertDialogBuilder.setView(dialogView)
        // Zero insets on every side let the custom layout fill the dialog's background area.
        alertDialogBuilder.setBackgroundInsetTop(0)
        alertDialogBuilder.setBackgroundInsetBottom(0)
        alertDialogBuilder.setBackgroundInsetStart(0)
        alertDialogBuilder.setBackgroundInsetEnd(0)
        val alertDialog = alertDialogBuilder.create()

        alertDialog.window?.setGravity(Gravity.CENTER)

        with(dialogView) {
            // The delete callback runs before the dialog is dismissed; the cancel button only
            // dismisses.
            findViewById<MaterialButton>(R.id.delete_button).setOnClickListener {
                buttonListener()
                alertDialog.dismiss()
            }
            findViewById<MaterialButton>(R.id.cancel_button).setOnClickListener {
                alertDialog.dismiss()
            }
        }

        alertDialog.show()
    }

    /**
     * Each of these helpers pairs a link's visible text with the screen it opens, in the pair form
     * that makeLinks takes.
     */
    private fun getTermsOfUseLinkAndListener(): Pair<String, View.OnClickListener> {
        val linkText = getString(R.string.terms_of_use)
        val clickListener = View.OnClickListener { showTermsOfUse() }
        return Pair(linkText, clickListener)
    }

    private fun getPrivacyPolicyLinkAndListener(): Pair<String, View.OnClickListener> {
        val linkText = getString(R.string.privacy_policy)
        val clickListener = View.OnClickListener { showPrivacyPolicy() }
        return Pair(linkText, clickListener)
    }

    private fun getLearnMoreLinkAndListener(): Pair<String, View.OnClickListener> {
        val linkText = getString(R.string.learn_more)
        val clickListener = View.OnClickListener { showConsentSummary() }
        return Pair(linkText, clickListener)
    }

    private fun showTermsDialog() {
        val dialogView = layoutInflater.inflate(
            R.layout.terms_dialog_layout,
            view?.parent as? ViewGroup,
            false
        )

        dialogView.findViewById<TextView>(R.id.terms_checkbox_text).apply {
            makeLinks(getTermsOfUseLinkAndListener())
        }
        dialogView.findViewById<TextView>(R.id.privacy_checkbox_text).apply {
            makeLinks(getPrivacyPolicyLinkAndListener())
        }
        dialogView.findViewById<TextView>(R.id.transfer_checkbox_text).apply {
            makeLinks(getLearnMoreLinkAndListener())
        }

        // Re-evaluated on every checkbox tap, so the accept button is enabled only while all three
        // boxes are checked and is disabled again as soon as any box is cleared.
        val checkBoxListener = View.OnClickListener {
            dialogView.findViewById<Button>(R.id.accept_button).isEnabled =
                dialogView.findViewById<CheckBox>(R.id.terms_checkbox).isChecked
                        && dialogView.findViewById<CheckBox>(R.id.privacy_checkbox).isChecked
                        && dialogView.findViewById<CheckBox>(R.id.transfer_checkbox).isChecked
        }
        dialogView.findViewById<CheckBox>(R.id.terms_checkbox).setOnClickListener(checkBoxListener)
        dialogView.findViewById<CheckBox>(R.id.privacy_checkbox)
            .setOnClickListener(checkBoxListener)
        dialogView.findViewById<CheckBox>(R.id.transfer_checkbox)
            .setOnClickListener(checkBoxListener)

        val alertDialogBuilder = MaterialAlertDialogBuilder(requireContext())
        alertDialogBuilder.setView(dialogView)
        val alertDialog = alertDialogBuilder.create()

        alertDialog.window?.setGravity(Gravity.CENTER)

        alertDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        alertDialog.window?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                requireContext(), R.drawable.background_rounded_white_small
            )
        )
        // Neither outside taps nor the back action close this dialog; within this code, only the
        // accept button dismisses it.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)

        dialogView.findViewById<Button>(R.id.accept_button).setOnClickListener {
            viewModel.acceptTerms()
            alertDialog.dismiss()
        }

        // Declining leaves the terms dialog open and shows an explanation with the same three
        // links on top of it. That dialog's button listener records the version update as shown,
        // which makes a later checkForNewVersion return early.
        dialogView.findViewById<Button>(R.id.not_accept_button).setOnClickListener {
            val upperMessage = resources.getString(R.string.need_to_agree)
            val cancelText = resources.getString(R.string.go_back)
            showSingleButtonDialog(
                message = upperMessage,
                buttonString = cancelText,
                buttonListener = {
                    viewModel.setVersionUpdateShown(true)
                },
                links = arrayOf(
                    getTermsOfUseLinkAndListener(),
                    getPrivacyPolicyLinkAndListener(),
                    getLearnMoreLinkAndListener(),
                )
            )
        }

        alertDialog.show()
    }

    /**
     * The single entry point for the update prompt, used by both the create flow and the startup
     * check.
     */
    private fun showNeedsUpdating() {
        showUpdateAppDialog()
    }

    private fun showUpdateAppDialog() {
        val dialogView = layoutInflater.inflate(
            R.layout.popup_choice_dialog_layout,
            view?.parent as? ViewGroup,
            false
        )

        val alertDialogBuilder = MaterialAlertDialogBuilder(requireContext())
        alertDialogBuilder.setView(dialogView)

        // Configure layout for this dialog
        with(dialogView) {
            findViewById<TextView>(R.id.popup_choice_title).text =
                getString(R.string.update_the_app_title)
            findViewById<TextView>(R.id.popup_choice_message).text =
                Html.fromHtml(getString(R.string.update_the_app_message), Html.FROM_HTML_MODE_LEGACY)
            findViewById<Button>(R.id.popup_choice_confirm_button).text = getString(R.string.update_now)
            findViewById<Button>(R.id.popup_choice_cancel_button).text = getString(R.string.update_later)
        }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.window?.setGravity(Gravity.CENTER)

        with(dialogView) {
            // Open the app's store page
            findViewById<Button>(R.id.popup_choice_confirm_button).setOnClickListener {
                // Opens the app URL with whichever activity handles ACTION_VIEW, then closes the
                // prompt.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(getAppUrl())
                    )
                )
                alertDialog.dismiss()
            }
            findViewById<Button>(R.id.popup_choice_cancel_button).setOnClickListener {
                alertDialog.dismiss()
            }
        }

        alertDialog.show()
    }

    override fun onItemSelected(index: Int, item: PassInfoContainer) {
        // Turns the absolute adapter position into a position within the item's section by
        // subtracting the section start. Example: with TEST at 3..5, a tap at 4 gives
        // selectedIndex 1. If there is no range map yet, or no range for the item's type, nothing
        // happens.
        passTypeRangeMap?.get(PassType.toPassType(item.passDetail.passType))?.start?.let {
            findNavController().navigateSafely(
                PassListFragmentDirections.actionOrganizationListFragmentToPassCardFragment(
                    index - it,
                    PassType.valueOf(item.passDetail.passType)
                ),
                log
            )
        }
    }

    override fun onItemDeleted(item: PassInfoContainer) {
        // The pass is deleted by its id only after the user confirms in the dialog.
        showDeleteDialog(item) { viewModel.deletePass(item.passDetail.id) }
    }

    override fun onNewSelected() {
        // The button stays disabled while the suspend version check runs, so repeated taps cannot
        // start parallel checks or navigations. It is re-enabled before either outcome, and the
        // null-safe calls cover a view destroyed during the wait.
        binding?.bttnCreateNewPass?.isEnabled = false
        lifecycleScope.launch {
            val needsUpdating = viewModel.needsNewVersion()
            binding?.bttnCreateNewPass?.isEnabled = true
            if (needsUpdating) {
                showNeedsUpdating()
            } else {
                findNavController().navigateSafely(
                    PassListFragmentDirections.actionOrganizationListFragmentToDataServicesFragment(
                        ""
                    ),
                    log
                )
            }
        }
    }

    private fun checkForNewVersion() {
        // Skips the prompt once the view model reports that it has already been shown; otherwise
        // it prompts only when the view model says a newer version is needed.
        lifecycleScope.launch {
            if (viewModel.getVersionUpdateShown()) {
                return@launch
            }
            val needsUpdating = viewModel.needsNewVersion()
            if (needsUpdating) {
                showNeedsUpdating()
            }
        }

    }
}
