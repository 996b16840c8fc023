/*
 * Hosts the data services web page and turns what the page reports into navigation. The page runs
 * with JavaScript on and reaches this fragment through onPolicy and onError. onPolicy stores the
 * policy JSON, starts the lab fetch and turns JavaScript off. The observed lab result then shows
 * or hides the progress bar. A success chooses the lab list, the retrieval-type screen or the
 * error result screen, and after that the LiveData is cleared. Page errors and main-frame load
 * failures go straight to the result screen. All navigation is posted to the WebView.
 */
package org.dalnevio.commonpass.android.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.navigation.fragment.findNavController
import org.dalnevio.commonpass.LabRetrievalType
import org.dalnevio.commonpass.TracingException
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.viewmodel.DataServicesViewModel
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.commontrust.models.Lab
import org.dalnevio.commonpass.commontrust.models.filterDirectLabs
import org.dalnevio.commonpass.models.CHDSErrorException
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.models.EvidenceResultData
import org.dalnevio.commonpass.models.swagger.visitpass.Policy
import org.koin.androidx.viewmodel.ext.android.viewModel

class DataServicesFragment :
    BaseToolbarFragment(MenuConfig.WithHomeNavigation()) {

    private val viewModel: DataServicesViewModel by viewModel()

    /**
     * Name under which the page's script finds this fragment on its window object.
     */
    private val jsTag = "WebViewListener"
    /**
     * Policy JSON last sent by the page. It keeps its initial value until onPolicy runs, and
     * handleSuccess parses it to pick the next screen.
     */
    private var policyJson = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.data_services_fragment, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.confirmTermsAndServices()

        loadWebView(viewModel.getChdsUrl())
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun loadWebView(url: String) {
        // Add event listener to web pages
        requireView().findViewById<FrameLayout>(R.id.progress_bar).visibility = View.VISIBLE

        requireView().findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.web_view).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.web_view).addJavascriptInterface(this, jsTag)
        requireView().findViewById<WebView>(R.id.web_view)
            .webViewClient = object : WebViewClient() {
            override fun onPageFinished(webview: WebView, url: String) {
                // Goes through the nullable view because the page can finish after the fragment's
                // view is gone, and requireView would then throw.
                if (view?.findViewById<FrameLayout>(R.id.progress_bar) != null) {
                    requireView().findViewById<FrameLayout>(R.id.progress_bar).visibility = View.GONE
                }
            }

            // An error loading the page itself ends on the generic error result screen; one for a
            // sub-resource (an image, icon or script) is left to the page.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // A null request is not filtered out, so it is handled like a main-frame failure.
                if (request?.isForMainFrame == false) return
                val e = TracingException("DataServicesFragment webview fail")
                log.e(e) { "DataServicesFragment web view failed request: $request, error: $error" }
                val data =
                    EvidenceDetailsFragment.createErrorData(
                        false, resources,
                        NotSatisfiedException.SomethingWentWrong("", null)
                    )
                navigateToDetailsScreen(data)
            }
        }
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(url)
    }

    override fun attachLiveDataObservers() {
        // Tied to viewLifecycleOwner, so results stop arriving once the view is destroyed.
        viewModel.labsLiveData.observe(viewLifecycleOwner) { result ->
            handleLabRetrievalResult(result)
        }
    }

    private fun handleLabRetrievalResult(result: CPResult<List<Lab>>?) {
        // Only InProgress shows the spinner. Success, failure and the null set by handleSuccess
        // all hide it and turn JavaScript back on, but only Success navigates.
        if (result is CPResult.InProgress) {
            requireView().findViewById<FrameLayout>(R.id.progress_bar).visibility = View.VISIBLE
        } else {
            if (result is CPResult.Success) {
                handleSuccess(result.data)
            }
            requireView().findViewById<FrameLayout>(R.id.progress_bar).visibility = View.GONE
            // Undoes the switch-off made in onPolicy, so the page can run again after a failed
            // fetch.
            requireView().findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
        }
    }

    private fun handleSuccess(labs: List<Lab>) {
        val policy = Policy.createFromJson(policyJson)
        // The view model chooses the route from the fetched labs and whether the policy expects a
        // vaccine.
        val retrievalType = viewModel.getRetrievalType(labs, policy.vaccineExpected)

        when (retrievalType) {
            // No usable route, so the generic error result is shown with an empty list.
            LabRetrievalType.NONE -> {
                navigateToDetailsScreen(
                    EvidenceDetailsFragment.createErrorData(
                        policy.vaccineExpected, resources,
                        NotSatisfiedException.SomethingWentWrong(null, null),
                        emptyList()
                    )
                )
            }
            // Direct retrieval opens the lab list, given only the direct labs.
            LabRetrievalType.DIRECT -> {
                val directions =
                    DataServicesFragmentDirections.actionDataServicesFragmentToLabListFragment(
                        policyJson,
                        Lab.jsonStringFromList(labs.filterDirectLabs())
                    )
                requireView().findViewById<WebView>(R.id.web_view)
                    .post { findNavController().navigateSafely(directions, log) }
            }

            else -> {
                // Any other type opens the screen for choosing how to retrieve results. It
                // receives the type and the direct labs.
                val directions =
                    DataServicesFragmentDirections.actionDataServicesFragmentToLabRetrievalTypeFragment(
                        policyJson, retrievalType,
                        Lab.jsonStringFromList(labs.filterDirectLabs())
                    )
                requireView().findViewById<WebView>(R.id.web_view)
                    .post { findNavController().navigateSafely(directions, log) }
            }
        }
        // Clearing the result means a later observer gets null, which only hides the spinner,
        // instead of a replayed success that would navigate again.
        viewModel.labsLiveData.value = null
    }

    @JavascriptInterface
    fun onError(data: String) {
        viewModel.parseEvidenceResult(data)?.let { evidenceResultData ->
            log.e(CHDSErrorException(evidenceResultData)) { "Error Received from Server ${evidenceResultData.resultMessage}" }
            navigateToDetailsScreen(evidenceResultData)
        }
    }

    /**
     * Shared by page errors and load failures. Posting to the WebView runs the navigation on the
     * UI thread even when the caller is a JavaScript interface callback.
     */
    private fun navigateToDetailsScreen(evidenceResultData: EvidenceResultData) {
        val directions = DataServicesFragmentDirections.actionGlobalEvidenceResultFragment(
            evidenceResultData.jsonString, null
        )
        requireView().findViewById<WebView>(R.id.web_view).post {
            findNavController().navigateSafely(directions, log)
        }
    }

    @JavascriptInterface
    fun onPolicy(policyJson: String) {
        this.policyJson = policyJson
        viewModel.fetchLabs(policyJson)
        // JavaScript stays off while labs load. handleLabRetrievalResult turns it back on once a
        // non-progress result arrives.
        requireView().findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = false
    }
}
