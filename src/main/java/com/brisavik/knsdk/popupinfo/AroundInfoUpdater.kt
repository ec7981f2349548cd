/*
 * Receives a POI detail response and fills a RecommendInfoView's recommendation pager. An error, a
 * missing or empty detail list, or an empty list from buildRecommendList shows the empty layout
 * and stops; otherwise the empty layout is hidden, page dots sized, pager items replaced and
 * visibility rechecked.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import com.brisavik.knsdk.api.objects.KNPoiDetailResult
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.ui.component.RecommendInfoView

class AroundInfoUpdater(private val component: RecommendInfoView): (KNError?, KNPoiDetailResult?) -> Unit {
    override fun invoke(error: KNError?, payload: KNPoiDetailResult?) {
        // Set before any early return, so a failed or empty response also marks the popup ready.
        component.isReadyForPopup = true

        if (error != null || payload == null || payload.detailList.isNullOrEmpty()) {
            component.setEmptyLayoutVisible(View.VISIBLE)
            return
        }

        val aroundInfoList = component.makeRecommendList(payload)

        if (aroundInfoList.isEmpty()) {
            component.setEmptyLayoutVisible(View.VISIBLE)
            return
        }


        component.setEmptyLayoutVisible(View.GONE)

        component.updateDotVisibility(aroundInfoList.size)

        component.pagerAdapter.apply {
            items.clear()
            items.addAll(aroundInfoList)
            notifyDataSetChanged()
        }

        component.checkVisibility()
    }
}
