/*
 * Extends the button at the top of the scroll and shrinks it once scrollY reaches a
 * dimension-resource threshold. Positions in between keep the current state.
 */
package org.dalnevio.commonpass.android.extensions

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.dalnevio.commonpass.android.R

fun ExtendedFloatingActionButton.updateExtendStateForVerticalScrollChange(currentScrollY: Int) {
    val shrinkScrollThresholdPx =
        context.resources.getDimensionPixelSize(R.dimen.extended_fab_shrink_scroll_threshold)
    // The isExtended checks stop the animation from restarting on every scroll event.
    if (currentScrollY <= 0 && !this.isExtended) {
        this.extend()
    } else if (currentScrollY >= shrinkScrollThresholdPx && this.isExtended) {
        this.shrink()
    }
}
