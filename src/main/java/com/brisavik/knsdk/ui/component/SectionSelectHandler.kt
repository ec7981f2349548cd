/*
 * Maps a clicked list position to the adapter's section item and forwards it to onItemClick.
 * NO_POSITION and indexes beyond the item list are ignored.
 */
package com.brisavik.knsdk.ui.component

import androidx.recyclerview.widget.RecyclerView

internal class SectionSelectHandler(private val state: KNComponentSectionInfoView.SectionInfoAdapter): (Int) -> Unit {

    override fun invoke(index: Int) {
        if (index != RecyclerView.NO_POSITION) {
            state.items.getOrNull(index)?.let {
                state.onItemClick?.invoke(
                    it
                )
            }
        }
    }
}
