/*
 * The navigation screen: a frame that holds the map, the navigation components and the POI popups,
 * lays them out at their places (the map under everything, directions, info and the highway points
 * on top, zoom and position on the side, speed, the simulated drive, the route choice and the
 * bottom bar at the bottom, popups
 * in the popup frame in the middle, a toast on top) and feeds them the view state, the night mode
 * and the current location. A goal chosen in a popup becomes a trip (TripRequester ->
 * RouteConfigCallback -> goToNewGoal -> StartTripCallback) that the guidance then guides; an error
 * on the way shows in the toast.
 * Components decide their own visibility from the state. TalkBack walks the components in
 * talkbackOrderList's order (TalkbackOrderUpdater links them).
 */
package com.brisavik.knsdk.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.brisavik.knsdk.KNCarType
import com.brisavik.knsdk.KNRoutePriority
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.KNPOI
import com.brisavik.knsdk.guidance.knguidance.KNDriveGuidance
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.naviview.NaviViewListener
import com.brisavik.knsdk.naviview.StartTripCallback
import com.brisavik.knsdk.naviview.TalkbackOrderUpdater
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.GasStationPopupView
import com.brisavik.knsdk.popupinfo.PoiAroundPopupView
import com.brisavik.knsdk.popupinfo.PoiElectricPopupView
import com.brisavik.knsdk.popupinfo.PopupInfoAccidentView
import com.brisavik.knsdk.ui.drive.KNDriveHipassInfoView
import com.brisavik.knsdk.popupinfo.PopupInfoParkingView
import com.brisavik.knsdk.popupinfo.PopupInfoYugoView
import com.brisavik.knsdk.popupinfo.ViaPopupView
import com.brisavik.knsdk.trip.kntrip.KNTrip
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGuide
import com.brisavik.knsdk.ui.component.KNComponentAroundMenuView
import com.brisavik.knsdk.ui.component.KNComponentBottomMenuView
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoView
import com.brisavik.knsdk.ui.component.KNComponentHighwayModeView
import com.brisavik.knsdk.ui.component.KNComponentSignView
import com.brisavik.knsdk.ui.component.KNComponentTrafficLightView
import com.brisavik.knsdk.ui.component.KNComponentYugoView
import com.brisavik.knsdk.ui.component.KNDriveLaneView
import com.brisavik.knsdk.ui.component.KNComponentCompassView
import com.brisavik.knsdk.ui.component.KNComponentCurDirectionView
import com.brisavik.knsdk.ui.component.KNComponentCurPositionView
import com.brisavik.knsdk.ui.component.KNComponentInfoType
import com.brisavik.knsdk.ui.component.KNComponentInfoView
import com.brisavik.knsdk.ui.component.KNComponentInfoViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentMapView
import com.brisavik.knsdk.ui.component.KNComponentMapCameraModeView
import com.brisavik.knsdk.ui.component.KNComponentNextDirectionView
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentRouteInfoView
import com.brisavik.knsdk.ui.component.KNComponentBottomView
import com.brisavik.knsdk.ui.component.KNComponentHighwayInfoView
import com.brisavik.knsdk.ui.component.RecommendInfoView
import com.brisavik.knsdk.ui.component.KNComponentSimulDriveCloseView
import com.brisavik.knsdk.ui.component.KNComponentSimulDriveView
import com.brisavik.knsdk.ui.component.KNComponentSpeedView
import com.brisavik.knsdk.ui.component.KNComponentTrafficView
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.component.KNComponentZoomView

class KNNaviView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), KNComponentPopupInfoSubViewDelegate, KNComponentInfoViewDelegate {

    var listener: NaviViewListener? = null
    /** Where the user asked to go or stop on the way, from a popup. */
    var popupDelegate: KNComponentPopupInfoSubViewDelegate? = null
    var sndVolume: Float = 1f
    /** The car the routes are searched for, and the trip being guided. */
    var carType: KNCarType = KNCarType.KNCarType_1
    var currentTrip: KNTrip? = null

    /** The guidance this view drives: the SDK's, made on first use. */
    internal val guidance: KNDriveGuidance
        get() = KNSDK.guidance as? KNDriveGuidance ?: KNDriveGuidance().also { KNSDK.guidance = it }

    /** The components' view ids in the order TalkBack reads them, and the order last linked. */
    val talkbackOrderList = mutableListOf<Int>()
    val preTalkbackOrderList = mutableListOf<Int>()

    internal val mapComponentView = KNComponentMapView(context)
    internal val curDirectionView = KNComponentCurDirectionView(context)
    internal val nextDirectionView = KNComponentNextDirectionView(context)
    internal val infoView = KNComponentInfoView(context)
    internal val compassView = KNComponentCompassView(context)
    internal val zoomView = KNComponentZoomView(context)
    internal val trafficView = KNComponentTrafficView(context)
    internal val cameraModeView = KNComponentMapCameraModeView(context)
    internal val curPositionView = KNComponentCurPositionView(context)
    internal val speedView = KNComponentSpeedView(context)
    internal val simulDriveView = KNComponentSimulDriveView(context)
    internal val simulDriveCloseView = KNComponentSimulDriveCloseView(context)
    internal val gasStationPopup = GasStationPopupView(context)
    internal val poiAroundPopup = PoiAroundPopupView(context)
    internal val electricPopup = PoiElectricPopupView(context)
    internal val parkingPopup = PopupInfoParkingView(context)
    internal val laneView = KNDriveLaneView(context)
    internal val trafficLightView = KNComponentTrafficLightView(context)
    internal val hipassView = KNDriveHipassInfoView(context)
    internal val yugoView = KNComponentYugoView(context)
    internal val highwayModeView = KNComponentHighwayModeView(context)
    internal val signView = KNComponentSignView(context)
    internal val bottomMenuView = KNComponentBottomMenuView(context)
    internal val accidentPopup = PopupInfoAccidentView(context)
    internal val yugoPopup = PopupInfoYugoView(context)
    internal val viaPopup = ViaPopupView(context)
    internal val routeInfoView = KNComponentRouteInfoView(context)
    internal val highwayInfoView = KNComponentHighwayInfoView(context)
    internal val bottomView = KNComponentBottomView(context)
    internal val recommendInfoView = RecommendInfoView(context)
    internal val aroundMenuView = KNComponentAroundMenuView(context)
    internal val toastView = KNCustomToastView(context)
    /** The frame the popups (every component placed at CENTER) sit in. */
    internal val popupInfoView = KNComponentPopupInfoView(context)

    /** Each component with where it sits in the frame. */
    private val places: List<Pair<KNComponentView, Int>> = listOf(
        mapComponentView to Gravity.FILL,
        curDirectionView to (Gravity.TOP or Gravity.START),
        nextDirectionView to (Gravity.TOP or Gravity.END),
        infoView to (Gravity.TOP or Gravity.CENTER_HORIZONTAL),
        compassView to (Gravity.CENTER_VERTICAL or Gravity.START),
        zoomView to (Gravity.CENTER_VERTICAL or Gravity.END),
        trafficView to (Gravity.BOTTOM or Gravity.END),
        cameraModeView to (Gravity.CENTER_VERTICAL or Gravity.END),
        curPositionView to (Gravity.BOTTOM or Gravity.END),
        speedView to (Gravity.BOTTOM or Gravity.START),
        simulDriveView to (Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
        simulDriveCloseView to (Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
        gasStationPopup to Gravity.CENTER,
        poiAroundPopup to Gravity.CENTER,
        electricPopup to Gravity.CENTER,
        parkingPopup to Gravity.CENTER,
        laneView to (Gravity.TOP or Gravity.CENTER_HORIZONTAL),
        trafficLightView to (Gravity.TOP or Gravity.END),
        hipassView to (Gravity.TOP or Gravity.CENTER_HORIZONTAL),
        yugoView to (Gravity.CENTER_VERTICAL or Gravity.START),
        highwayModeView to (Gravity.BOTTOM or Gravity.START),
        signView to (Gravity.CENTER_VERTICAL or Gravity.START),
        bottomMenuView to Gravity.BOTTOM,
        accidentPopup to Gravity.CENTER,
        yugoPopup to Gravity.CENTER,
        viaPopup to Gravity.CENTER,
        routeInfoView to Gravity.BOTTOM,
        highwayInfoView to (Gravity.TOP or Gravity.END),
        bottomView to Gravity.BOTTOM,
        recommendInfoView to Gravity.CENTER,
        aroundMenuView to (Gravity.TOP or Gravity.START),
        popupInfoView to Gravity.CENTER,
        toastView to (Gravity.TOP or Gravity.CENTER_HORIZONTAL)
    )

    /** The guidance's route and its guides are in place: the components read them again. */
    internal val routeGuideListener: (KNRoute?) -> Unit = { places.forEach { (view, _) -> view.setComponentValue() } }
    internal val segmentGuideListener: (List<KNRouteGuide>) -> Unit = { places.forEach { (view, _) -> view.setComponentValue() } }

    init {
        infoView.delegate = this
        gasStationPopup.delegate = this
        poiAroundPopup.delegate = this
        electricPopup.delegate = this
        parkingPopup.delegate = this
        accidentPopup.delegate = this
        yugoPopup.delegate = this
        viaPopup.delegate = this
        recommendInfoView.delegate = this
        places.forEach { (view, gravity) ->
            view.id = View.generateViewId()
            if (gravity == Gravity.CENTER && view !== popupInfoView) popupInfoView.addSubView(view)
            else if (gravity == Gravity.FILL) addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            else addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity))
            view.initialize()
            talkbackOrderList.add(view.id)
        }
        setViewState(NaviStateHolder.naviViewState)
    }

    /** Moves the screen to a state: every component re-lays itself out and shows or hides for it. */
    fun setViewState(state: KNNaviViewState) {
        NaviStateHolder.naviViewState = state
        places.forEach { (view, _) ->
            view.setViewState()
            view.checkVisibility()
        }
        viewTreeObserver.addOnGlobalLayoutListener(TalkbackOrderUpdater(this))
    }

    fun setDarkMode(isDarkMode: Boolean) {
        NaviStateHolder.isDarkMode = isDarkMode
        places.forEach { (view, _) -> view.setDarkMode() }
    }

    /** Where the car is now, for the components that show distances from it. */
    fun setCurLocation(location: KNLocation?) {
        places.forEach { (view, _) -> view.curLocation = location }
    }

    fun showComponentInfo(type: KNComponentInfoType) {
        infoView.infoType = type
        listener?.onInfoChanged(type.ordinal)
    }

    /** Shows a POI in the popup for its kind: charging, fuel, parking, or any other place. */
    fun showPoiPopup(poi: KNPoiAroundData, kind: PoiKind) {
        when (kind) {
            PoiKind.Gas -> gasStationPopup.poiAroundData = poi
            PoiKind.Electric -> electricPopup.poiAroundData = poi
            PoiKind.Parking -> parkingPopup.poiAroundData = poi
            PoiKind.Other -> poiAroundPopup.poiAroundData = poi
        }
    }

    enum class PoiKind { Gas, Electric, Parking, Other }

    /** Searches [trip]'s route and guides it when found (StartTripCallback). */
    fun goToNewGoal(trip: KNTrip) {
        val startTrip = StartTripCallback(this, trip)
        trip.routeWithPriority(KNRoutePriority.KNRoutePriority_Recommend, 0) { error ->
            startTrip(error, listOfNotNull(trip.curRoute))
        }
    }

    /** A trip that could not start: the error's message in a toast. */
    fun handleError(trip: KNTrip, error: KNError) {
        KNCustomToastView.showWideToast(toastView, "${trip.goal.name}: ${error.msg.ifEmpty { error.code }}")
    }

    override fun visibleInfoView(visible: Boolean) {
        if (!visible) listener?.onInfoChanged(KNComponentInfoType.None.ordinal)
    }

    override fun popupInfoSubViewDidChangedVisibility(view: View, visible: Boolean) {
        popupInfoView.checkVisibility()
        popupDelegate?.popupInfoSubViewDidChangedVisibility(view, visible)
    }

    override fun popupInfoSubViewWillAddVia(poi: KNPoiAroundData, type: Int) {
        popupDelegate?.popupInfoSubViewWillAddVia(poi, type)
    }

    override fun popupInfoSubViewWillGoToGoal(poi: KNPOI) {
        KNSDK.tripRequester?.makeTrip(poi, null, RouteConfigCallback(this))
        popupDelegate?.popupInfoSubViewWillGoToGoal(poi)
    }

    override fun popupInfoSubViewWillRemoveVia(via: KNPOI) {
        popupDelegate?.popupInfoSubViewWillRemoveVia(via)
    }
}
