/*
 * The navigation view's shared state: the view state, orientation, day/night, status bar, the
 * car's fuel, simulation, and the observable flags the view's components publish and watch.
 */
package com.brisavik.knsdk.navistate

import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.livedata.BitmapCache
import com.brisavik.knsdk.ui.component.MapViewCameraMode
import com.brisavik.knsdk.ui.view.KNNaviViewState

/**
 * Holds the navigation view's state in one process-wide object that the view's parts read and
 * write directly. The plain var fields notify no one when they change, so a reader sees a new
 * value only when it next reads it. The NaviValue fields tell each added observer every new value:
 * on the calling thread when set through value or set, and on the main thread when set through
 * postValue.
 */
object NaviStateHolder {
    var naviViewState: KNNaviViewState = KNNaviViewState.NONE
    var isLandscape: Boolean = false
    var isDarkMode: Boolean = false
    var isTouch: Boolean = false
    var isSimulation: Boolean = false
    var statusBarHeight: Int = 0
    var statusBarHidden: Boolean = false
    var hasStatusBar: Boolean = true
    var topInset: Int = 0
    var sectionVisible: Boolean = false
    var touchModeVisible: Boolean = false
    var ignoreSideMargin: Boolean = false
    var isDriveHidden: Boolean = false
    var viaHidden: Boolean = false
    var useFullScale: Boolean = false
    var dashBoardSpeedSet: Boolean = false
    var orderFlags: Int = 0
    /**
     * Internal, so it is reachable only from within this module.
     */
    internal val bitmapCache = BitmapCache()

    /**
     * An observer added here is not told the current value, only later changes, so it must read
     * value itself to start from the current state.
     */
    val carFuel = NaviValue(KNCarFuel.KNCarFuel_Gasoline)
    val cameraMode = NaviValue(MapViewCameraMode.Top)
    val compassHeading = NaviValue(0f)
    /**
     * Every flag from here down starts false. The setter does not compare values, so setting false
     * again still notifies each observer.
     */
    val blinkHolder = NaviValue(false)
    val visibleState = NaviValue(false)
    val trafficMode = NaviValue(false)
    val trafficState = NaviValue(false)
    val guidanceState = NaviValue(false)
    val laneState = NaviValue(false)
    val laneShown = NaviValue(false)
    val gateState = NaviValue(false)
    val flagState = NaviValue(false)
    val hipassVisible = NaviValue(false)
    val highwayVisible = NaviValue(false)
    val highwayModeAvailable = NaviValue(false)
    val highwayModeRequested = NaviValue(false)
    val sectionShown = NaviValue(false)
    val sectionExpanded = NaviValue(false)
    val isSmallPanelVisible = NaviValue(false)
    val isLargePanelVisible = NaviValue(false)
    val isLargePanelFolded = NaviValue(false)
    val isTunnelMode = NaviValue(false)
    val isRouteSearching = NaviValue(false)
}
