/*
 * Turns a clicked list position into the adapter's item at that index and passes it to
 * onItemClick, ignoring RecyclerView.NO_POSITION.
 */
package com.brisavik.knsdk.ui.component

import androidx.recyclerview.widget.RecyclerView

internal class PinSelectHandler(private val state: KNComponentMapAroundPinListView.PoiAroundAdapter): (Int) -> Unit {

    override fun invoke(index: Int) {
        if (index != RecyclerView.NO_POSITION) {
            state.onItemClick?.invoke(
                state.items[index],
            )
        }
    }
}
