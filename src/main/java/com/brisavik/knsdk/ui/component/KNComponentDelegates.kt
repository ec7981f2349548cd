/*
 * The callbacks through which each navigation component reports a user action to its host
 * (KNNaviView): one interface a component, named after it.
 */
package com.brisavik.knsdk.ui.component

import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.ui.manager.KNCategoryPoiCode
import com.brisavik.knsdk.ui.view.KNNaviViewState
import org.json.JSONObject

/**
 * Every member in these interfaces is abstract with no default body, so a host that implements one
 * must override each of its methods, even ones it ignores.
 */
interface KNComponentAccidentViewDelegate {
    fun accidentButtonViewClick()
}

interface KNComponentEmergencyViewDelegate {
    fun emergencyButtonViewClick()
}

interface KNComponentCurPositionViewDelegate {
    fun curPositionViewToCurLocation()
}

/**
 * KNComponentAroundMenuView calls this after hiding its category list, passing the code paired
 * with the tapped label; with no delegate set, a tap only folds the list.
 */
interface KNComponentAroundMenuViewDelegate {
    fun aroundMenuViewDidSelectCategory(code: KNCategoryPoiCode)
}

interface KNComponentZoomViewDelegate {
    fun zoomViewWillZoomIn()
    fun zoomViewWillZoomOut()
}

/**
 * The argument is a KNNaviViewState, the enum that NaviStateHolder.naviViewState holds and that
 * the components read to choose their visibility and the map anchor.
 */
interface KNComponentHighwayModeViewDelegate {
    fun highwayModeViewReqChangeViewMode(state: KNNaviViewState)
}

interface KNComponentInfoViewDelegate {
    fun visibleInfoView(visible: Boolean)
}

interface KNComponentMapCameraModeViewDelegate {
    fun mapCameraModeViewDidUpdateMapMode()
}

interface KNComponentMapAroundPinListViewDelegate {
    fun mapAroundPinListViewAroundPoiTouched(poi: KNPoiAroundData, code: KNCategoryPoiCode)
}

interface KNComponentBottomViewDelegate {
    fun bottomViewGuideEnded()
    fun bottomViewGuideReroute()
    fun bottomViewIsArrival(arrival: Boolean)
    fun bottomViewOnMenu()
    fun bottomViewSimulGuideClose()
}

interface KNComponentBottomMenuViewDelegate {
    fun bottomMenuViewAnotherRoute()
    fun bottomMenuViewCancelRoute()
    fun bottomMenuViewChangeDarkMode(isDarkMode: Boolean)
    fun bottomMenuViewChangeVolume(volume: Float)
    /**
     * toggleState is nullable, so an implementation must also handle a click that carries no
     * toggle state.
     */
    fun bottomMenuViewCustomButtonClick(index: Int, toggleState: Boolean?)
    fun bottomMenuViewFullRoute()
    fun bottomMenuViewGuideEnded()
    fun bottomMenuViewRemoveVia()
}

interface KNComponentRouteInfoViewDelegate {
    fun KNComponentRouteInfoViewChangedRoute(first: Boolean)
    fun KNComponentRouteInfoViewClosePopup()
    fun KNComponentRouteInfoViewRefresh()
    fun KNComponentRouteInfoViewRouteSelect(routes: List<KNRoute>, confirmed: Boolean)
    fun KNComponentRouteInfoViewShowSectionInfo(routes: List<KNRoute>)
    /**
     * Unlike the other route callbacks here, routes is nullable, so null has to be handled apart
     * from an empty list.
     */
    fun KNComponentRouteInfoViewTrafficMode(routes: List<KNRoute>?)
}

interface KNComponentSectionInfoViewDelegate {
    fun KNComponentSectionInfoViewClose()
    fun KNComponentSectionInfoViewRefresh()
    fun KNComponentSectionInfoViewRouteSelect(route: KNRoute)
    fun KNComponentSectionInfoViewSectionSelect(pos: DoublePoint)
}

/**
 * This and laneViewSendReportIssue both take nullable JSON, so a host must accept a report that
 * carries no data.
 */
interface KNComponentSignViewDelegate {
    fun signViewSendReportIssue(msg: JSONObject?)
}

interface KNDriveLaneViewDelegate {
    fun laneViewSendReportIssue(reportData: JSONObject?)
}

/**
 * simulDriveState carries one of KNSimulStatus's two values, start or pause; simulDriveNext and
 * simulDrivePrev may pass a null location.
 */
interface KNComponentSimulDriveViewDelegate {
    fun duringTouch(touching: Boolean)
    fun simulDriveNext(location: KNLocation?)
    fun simulDrivePrev(location: KNLocation?)
    fun simulDriveSpeed(speed: Int)
    fun simulDriveState(status: KNSimulStatus)
    fun simulSelectSeeker(value: Float)
}

interface KNComponentSimulDriveCloseViewDelegate {
    fun simulDriveClose()
}
