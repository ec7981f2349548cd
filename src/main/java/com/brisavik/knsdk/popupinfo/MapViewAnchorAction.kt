/*
 * Function object that, when invoked, reapplies the map view's anchor through
 * applySetMapViewAnchor.
 */
package com.brisavik.knsdk.popupinfo

import com.brisavik.knsdk.ui.component.KNComponentMapView

internal class MapViewAnchorAction(val mapView: KNComponentMapView) : ()->Unit {

    override fun invoke() {
        mapView.applySetMapViewAnchor()
    }
}
