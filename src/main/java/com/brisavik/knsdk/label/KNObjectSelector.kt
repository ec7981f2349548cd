/*
 * Hit-tests a touch on a map drawn without a map view (the car-app surface): the active renderer
 * checks its markers, the user location and the route lines at the screen point and tells the
 * manager's listeners, then the plain-map touch goes to the manager's priority dispatcher, which
 * hands the touch to the first target that took it.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.KNMapControlManager
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.TouchType

class KNObjectSelector(private val mapView: KNMapView?, private val manager: KNMapControlManager) {

    fun handleTouch(x: Float, y: Float, touchType: TouchType) {
        val point = FloatPoint(x, y)
        manager.activeRenderer()?.let { renderer ->
            renderer.handleMarkerTap(point)
            renderer.handleMapTouch(point)
            renderer.handleRouteTouch(point)
        }
        manager.getPriorityClickListener()
            .onMapTouch(mapView, IntPoint(x.toInt(), y.toInt()), manager.screenToKatec(point), touchType)
    }
}
