/*
 * What a popup (POI, via point, C-ITS or road event card) reports to the view that hosts it: that
 * it was shown or hidden, and that the user asked to add its place as a via point (with the
 * request's type: 6 from a POI popup, 7 from a recommendation), to go to it, or to remove a via.
 */
package com.brisavik.knsdk.ui.component

import android.view.View
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.common.objects.KNPOI

interface KNComponentPopupInfoSubViewDelegate {
    fun popupInfoSubViewDidChangedVisibility(view: View, visible: Boolean)
    fun popupInfoSubViewWillAddVia(poi: KNPoiAroundData, type: Int)
    fun popupInfoSubViewWillGoToGoal(poi: KNPOI)
    fun popupInfoSubViewWillRemoveVia(via: KNPOI)
}
