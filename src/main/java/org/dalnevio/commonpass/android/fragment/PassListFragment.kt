package org.dalnevio.commonpass.android.fragment

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import org.dalnevio.commonpass.android.extensions.makeLinks

fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
	val spannableString = text.makeLinks(*links)
	// Without LinkMovementMethod, clickable spans are drawn but taps never reach their listeners.
	movementMethod = LinkMovementMethod.getInstance()
	setText(spannableString, TextView.BufferType.SPANNABLE)
}
