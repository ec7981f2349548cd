/*
 * Keeps the indoor parking-lot map state and passes each change to an optional KNMapControlManager
 * and its active renderer. Property setters send the route, full-route visibility, floor, focused
 * lot, lot visibility and route theme straight to the manager; when the manager is null the values
 * are only stored. bindReceiver puts a receiver on the active renderer that caches the latest
 * focused lots and hands them on to parkingLotReceiver, and destroyInstance clears that cache and
 * removes the receiver. As the observer of its current theme, the class acts on theme callbacks
 * only when their theme id matches routeTheme.id.
 */
package com.brisavik.knsdk.map.knmaploader.parking.settings

import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.map.knmaploader.parking.idl.KNMapParkingLotReceiver
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLot
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.KNMapControlManager
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.converter.KNRouteColorToGLCode
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class KNMapParkingLotProperties : KNRouteThemeStateObserver {

    /**
     * Set only by the secondary constructor; while it is null every forwarding call below does
     * nothing.
     */
    private var mapControlManager: KNMapControlManager? = null

    // 디버그 기록 사용 여부 (항상 꺼져 있음)
    private val debugMode: Boolean = false

    constructor()

    constructor(knMapControlManager: KNMapControlManager?) : this() {
        mapControlManager = knMapControlManager
    }

    /**
     * @brief 실내 지도 데이터
     * - 실내 지도 데이터를 설정한다.
     * - 실내 경로(KNRouteSource_Indoor) 또는 null만 설정된다.
     */
    var route: KNRoute? = null
        set(value) {
            // A non-indoor route is dropped: the old value stays and the manager is not called,
            // while null clears the route.
            if (value == null || value.routeSource == KNRouteSource.KNRouteSource_Indoor) {
                field = value
                mapControlManager?.setIndoorRoute(field)
            }
        }

    /**
     * @brief 실내 전체 경로 보기 정보 설정
     * - 실내 전체 경로 보기 정보를 설정한다.
     * - true: 보임, false: 안보임
     */
    var isVisibleFullRoute: Boolean = false
        set(value) {
            field = value
            mapControlManager?.setIndoorVisibleFullRoute(field)
        }

    /**
     * @brief 실내 주차장 데이터 수신 receiver
     * - 실내 포커스된 주차장 데이터를 획득 후 처리한다.
     * @see KNMapParkingLotReceiver
     */
    var parkingLotReceiver: KNMapParkingLotReceiver? = null
        set(value) {
            field = value
            // Replays lots that arrived before this receiver was set; nothing is sent if no lots
            // are cached or the new receiver is null. The map view is passed only if knMapView is
            // a KNMapView, and null otherwise.
            parkingLots?.let {
                if (null != value) {
                    value.onReceiveFocusedParkingLots(mapControlManager?.knMapView as? KNMapView, it)
                }
            }
        }

    /**
     * @brief 실내 주차장 층 변경
     * - 조성된 지도 내에 포함된 층 중 해당 상세 포커싱이 필요한 층을 설정.
     */
    var floorName: String? = null
        set(value) {
            previousFloorName = field
            field = value

            mapControlManager?.onUpdateRenderer(480)
            // The floor is selected between two onUpdateRenderer calls, and the new floorName is
            // read here. There is no equality check, so setting the same floor runs the renderer
            // again.
            mapControlManager?.activeRenderer()?.selectFloor(floorName) { id, type, _ ->
                if (debugMode) {
                    recordParkingLotDataSettingStatusLog(1, id, type, floorName)
                }
            }

            mapControlManager?.onUpdateRenderer(120)
        }

    /**
     * @brief 실내 주차장 층 간 이동을 위한 현재 상세 포커싱 주차장 ID 변경
     * - 조성된 지도 내에 포함된 주차장 중 해당 상세 포커싱이 필요한 주차장을 설정.
     */
    var parkingLotId: Int = -1
        set(value) {
            previousParkingLotId = field
            field = value

            mapControlManager?.onUpdateRenderer(1920)
            // The renderer's previous lot id is moved over before the new id is set, then the
            // current floor is selected again so the new focus shows on it. This is skipped if
            // there is no active renderer.
            mapControlManager?.activeRenderer()?.let { renderer ->
                renderer.previousIndoorParkingLotId = renderer.indoorParkingLotId
                renderer.indoorParkingLotId = parkingLotId
                renderer.selectFloor(floorName) { id, type, _ ->
                    if (debugMode) {
                        recordParkingLotDataSettingStatusLog(0, id, type, floorName)
                    }
                }
            }
            mapControlManager?.onUpdateRenderer(120)

        }

    private var previousParkingLotId: Int = -1
    private var previousFloorName: String? = null

    /**
     * @brief 실내 주차장 데이터 수신 fail receiver
     * - 실내 포커스된 주차장 데이터를 획득 중 발생하는 fail code 수신 및 처리한다.
     *
     * @see KNMapParkingLotReceiver
     */
    internal var failCheckReceiver: (String) -> Unit = { reason ->
        if (debugMode) {
            recordParkingLotReceiverFailLog(reason)
        }
    }

    /**
     * A copy of the last list, taken just before a new delivery replaces parkingLots.
     */
    private var previousParkingLots: List<KNMapParkingLot>? = null

    /**
     * The latest focused lots from the renderer; null until the first delivery and again after
     * destroyInstance.
     */
    private var parkingLots: List<KNMapParkingLot>? = null

    var isVisibleParkingLot: Boolean = true
        set(value) {
            // Unlike floorName and parkingLotId, repeating the current value does not touch the
            // renderer.
            if (field != value) {
                field = value

                mapControlManager?.onUpdateRenderer(120)
                mapControlManager?.activeRenderer()?.parkingLotVisible?.set(field)
                mapControlManager?.onUpdateRenderer(60)
            }
        }

    /**
     * @brief 실내 경로 색상 정보
     * - 실내 지도 색상 정보를 설정한다.
     * - 기본값은 trafficDay 테마.
     */
    var routeTheme: KNMapRouteTheme = KNMapRouteTheme.trafficDay()
        set(value) {
            // Only colors and widths mark a theme as changed. When they differ, the new theme is
            // stored even if it is a dummy, but only a non-dummy theme is registered and pushed.
            // Its color group is refreshed with type 30, which colorGroupUpdate turns into
            // indoorRouteColorUpdate(50), and the main and alternative widths are refreshed.
            if (field.glColorInfo != value.glColorInfo ||
                field.lineWidth != value.lineWidth ||
                field.strokeWidth != value.strokeWidth ||
                field.alterRouteInfo.lineWidth != value.alterRouteInfo.lineWidth ||
                field.alterRouteInfo.strokeWidth != value.alterRouteInfo.strokeWidth) {
                field = value

                if (!field.isDummy) {

                    field.onKNRouteThemeStateObserver = this
                    mapControlManager?.setIndoorRouteTheme(field)
                    mapControlManager?.setIndoorRouteTheme(field)
                    mapControlManager?.setIndoorVisibleRgArrow(field.isVisibleRGArrow)
                    colorGroupUpdate(field.id, 30)
                    routeSizeUpdate(field.id, true)
                    routeSizeUpdate(field.id, false)
                }
            } else {
                // With equal colors and widths a dummy theme is ignored and the old theme kept,
                // while a non-dummy one replaces it and is registered, without a color or size
                // refresh.
                if (!value.isDummy) {
                    field = value

                    value.onKNRouteThemeStateObserver = this
                    mapControlManager?.setIndoorRouteTheme(field)
                    mapControlManager?.setIndoorVisibleRgArrow(field.isVisibleRGArrow)
                }
            }
        }

    /**
     * Takes effect only if an active renderer exists at call time, and replaces any receiver
     * already on it.
     */
    internal fun bindReceiver() {
        mapControlManager?.activeRenderer()?.indoorParkingLotReceiver =
            object : KNMapParkingLotReceiver {
                override fun onReceiveFocusedParkingLots(
                    mapView: KNMapView?,
                    parkingLotInfos: List<KNMapParkingLot>
                ) {

                    // The copy is taken first so that the debug log can compare the old and new
                    // lists.
                    previousParkingLots = parkingLots?.toMutableList()
                    parkingLots = parkingLotInfos
                    parkingLotReceiver?.onReceiveFocusedParkingLots(
                        mapControlManager?.knMapView as? KNMapView,
                        parkingLotInfos
                    )
                    if (debugMode) {
                        recordParkingLotReceiverShootLog(previousParkingLots, parkingLotInfos)
                    }
                }

            }
    }

    override fun colorGroupUpdate(themeId: Int, type: Int) {
        // Callbacks from a theme that is no longer routeTheme are ignored.
        if (routeTheme.id == themeId) {
            // Group types are offset by 20, for example 30 becomes 50.
            mapControlManager?.indoorRouteColorUpdate(type + 20)
        }
    }

    override fun colorUpdate(themeId: Int, type: Int, color: Int) {
        if (routeTheme.id == themeId) {
            // Receives the current theme before the renderer is refreshed for the same type,
            // without the group offset.
            KNRouteColorToGLCode.typeToGlToCode(type, color, routeTheme)
            mapControlManager?.indoorRouteColorUpdate(type)
        }
    }

    internal fun destroyInstance() {
        // After this a newly set parkingLotReceiver gets no replay; the user's parkingLotReceiver
        // itself is left in place.
        parkingLots = null
        mapControlManager?.let { manager ->
            manager.activeRenderer()?.indoorParkingLotReceiver = null
        }
    }

    override fun isRgArrowVisibleChange(themeId: Int, isRgArrowChange: Boolean) {
        if (routeTheme.id == themeId) {
            // The manager is updated even for a dummy theme, but a dummy theme keeps its own flag.
            mapControlManager?.setIndoorVisibleRgArrow(isRgArrowChange)
            if (!routeTheme.isDummy) {
                routeTheme.isVisibleRGArrow = isRgArrowChange
            }
        }
    }

    override fun isRouteVisibleChange(themeId: Int, isRouteVisibleChange: Boolean) {
        if (routeTheme.id == themeId) {
            mapControlManager?.setIndoorVisibleRoute(isRouteVisibleChange)
            if (!routeTheme.isDummy) {
                routeTheme.isVisibleRoute = isRouteVisibleChange
            }
        }
    }

    override fun routeSizeUpdate(themeId: Int, isMain: Boolean) {
        if (routeTheme.id == themeId) {
            // isMain picks the main widths, otherwise the alterRouteInfo widths are passed by
            // name.
            if (isMain) {
                mapControlManager?.indoorRouteSizeUpdate(
                    routeTheme.lineWidth,
                    routeTheme.strokeWidth
                )
            } else {
                mapControlManager?.indoorRouteSizeUpdate(
                    alterLine = routeTheme.alterRouteInfo.lineWidth,
                    alterOutLine = routeTheme.alterRouteInfo.strokeWidth )
            }
        }
    }

    // 디버그 모드에서만 호출된다.
    private fun recordParkingLotDataSettingStatusLog(settingType: Int, id: Int?, type: Int?, floorName: String?) {
        // Each call starts a new IO scope that is not tied to this object's lifetime.
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("recordParkingLotDataSettingStatusLog")) {
        }
    }

    // 디버그 모드에서만 호출된다.
    private fun recordParkingLotReceiverFailLog(reason: String) {
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("recordParkingLotReceiverFailLog")) {
        }
    }

    // 디버그 모드에서만 호출된다.
    private fun recordParkingLotReceiverShootLog(
        previousParkingLots: List<KNMapParkingLot>?,
        parkingLotInfos: List<KNMapParkingLot>
    ) {
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("recordParkingLotReceiverShootLog")) {
        }
    }

}
