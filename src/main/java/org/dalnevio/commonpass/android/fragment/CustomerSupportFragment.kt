/*
 * Shows the customer support screen under a toolbar set up for that screen. After its layout is
 * inflated, the support email text gets a click handler that calls launchEmail, and links already
 * in the FAQ text are made tappable.
 */
package org.dalnevio.commonpass.android.fragment

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textview.MaterialTextView
import org.dalnevio.commonpass.android.R

class CustomerSupportFragment :
    BaseToolbarFragment(MenuConfig.CustomerSupportScreen()) {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_customer_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Email
        requireView().findViewById<TextView>(R.id.email_support_body)
            .makeLinks(
                getString(R.string.support_email) to View.OnClickListener { launchEmail() }
            )

        // FAQ
        requireView().findViewById<MaterialTextView>(R.id.faq_text_view).let {
            // Without a link movement method, link spans in the FAQ text are drawn but tapping
            // them does nothing.
            it.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
