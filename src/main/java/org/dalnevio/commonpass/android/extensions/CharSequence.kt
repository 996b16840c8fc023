/*
 * Builds styled copies of text as SpannableString values: one part in italics, or several parts as
 * clickable, underlined links. Each function copies the receiver and searches it for the first
 * occurrence of each given substring. It sets a span only when that substring is found.
 */
package org.dalnevio.commonpass.android.extensions

import android.graphics.Typeface
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

/**
 * Only the first occurrence of subtext is italicised; the style spans its full length. A subtext
 * absent from the text leaves it plain.
 */
fun CharSequence.makeItalic(subtext: String): SpannableString =
    SpannableString(this).apply {
        val startIndexOfLink = this@makeItalic.indexOf(subtext)
        if (startIndexOfLink >= 0) setSpan(
            StyleSpan(Typeface.ITALIC), startIndexOfLink,
            startIndexOfLink + subtext.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
    }

/**
 * Each pair links only the first occurrence of its text. Text that is missing gets no link, and a
 * repeated text adds a second span over the same range.
 */
fun CharSequence.makeLinks(vararg links: Pair<String, View.OnClickListener>): SpannableString =
    SpannableString(this).apply {
        links.forEach { link ->
            val clickableSpan = object : ClickableSpan() {
                // The span uses the paint's own link colour, so links follow the theme.
                override fun updateDrawState(textPaint: TextPaint) {
                    textPaint.color = textPaint.linkColor
                    textPaint.isUnderlineText = true
                }

                // The view must be a TextView whose text is Spannable, or the casts throw. Moving
                // the selection to 0 and invalidating clears the tap's highlight before the
                // listener runs.
                override fun onClick(view: View) {
                    Selection.setSelection((view as TextView).text as Spannable, 0)
                    view.invalidate()
                    link.second.onClick(view)
                }
            }
            val startIndexOfLink = this@makeLinks.indexOf(link.first)
            if (startIndexOfLink >= 0) {
                this.setSpan(
                    clickableSpan,
                    startIndexOfLink,
                    startIndexOfLink + link.first.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }
