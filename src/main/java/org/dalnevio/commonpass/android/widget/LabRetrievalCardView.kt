/*
 * Builds a clickable card that inflates the lab retrieval card layout into itself. It sets rounded
 * corners, even content padding, elevation and a theme ripple from dimension resources, and
 * exposes the generated binding so callers can reach the child views.
 */
package org.dalnevio.commonpass.android.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.databinding.ViewLabRetrievalCardBinding

/**
 * A clickable card view that hosts the lab retrieval card layout.
 */
class LabRetrievalCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    /**
     * Property initializers run before the init block, so the layout's views already exist under
     * this card when the styling below is applied.
     */
    val binding = ViewLabRetrievalCardBinding.inflate(LayoutInflater.from(context), this)

    init {
        radius = resources.getDimension(R.dimen.retrieval_card_corner_radius)

        val desiredPadding = resources.getDimensionPixelSize(R.dimen.retrieval_card_content_padding)
        setContentPadding(desiredPadding, desiredPadding, desiredPadding, desiredPadding)

        elevation = resources.getDimension(R.dimen.retrieval_card_elevation)

        isClickable = true

        // This makes the card ripple on click
        val outValue = TypedValue()
        context.theme.resolveAttribute(
            android.R.attr.selectableItemBackground,
            outValue,
            true
        )

        // Resolving with resolveRefs true yields a resource id that is loaded as a drawable, and
        // using it as the foreground draws the ripple over the card's content.
        foreground = ContextCompat.getDrawable(context, outValue.resourceId)
    }
}
