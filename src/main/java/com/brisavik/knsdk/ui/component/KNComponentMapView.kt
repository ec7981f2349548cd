/*
 * The map under the navigation components: a KNMapView filling this component, its anchor (where
 * the car's position sits on the screen) set from the view state after each state change. While
 * the map follows the car (drive, highway and safety states) the anchor is low on the screen so
 * more of the road ahead shows; in the touch, full-route and section states it is the middle.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.MapViewAnchorAction
import com.brisavik.knsdk.ui.view.KNNaviViewState

class KNComponentMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : KNComponentView(context, attrs, defStyleAttr) {
    val mapView = KNMapView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    /** Sets the map's anchor for the current view state. */
    internal fun applySetMapViewAnchor() {
        mapView.anchor = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode, KNNaviViewState.SafetyNormal -> FloatPoint(0.5f, 0.75f)
            else -> FloatPoint(0.5f, 0.5f)
        }
    }

    override fun initialize() {
        applySetMapViewAnchor()
    }

    override fun setViewState() {
        post(Runnable(MapViewAnchorAction(this)))
    }
}
