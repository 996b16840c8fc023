/*
 * Callbacks the pass list adapter calls when a row is selected or deleted.
 */
package org.dalnevio.commonpass.android.adapter

import org.dalnevio.commonpass.models.PassInfoContainer

interface PassListListener {
    fun onItemSelected(index: Int, item: PassInfoContainer)

    fun onItemDeleted(item: PassInfoContainer)

    fun onNewSelected()
}
