/*
 * Keeps the map view and the active renderer in step with the settings held here. The property
 * setters return early when the value is unchanged. They move state-change listeners from the old
 * object to the new one, copy the value to mapView only when it differs, and push the matching
 * click listener or theme to the renderer. Themes flagged isDummy are recorded without being
 * passed on, so setNight and the route properties setter can store a value without running the
 * full update again. Most toggles wrap one renderer field write between two onUpdateRenderer
 * calls, and route lists sent while paused are queued instead of applied.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.graphics.Color
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.map.knmaploader.parking.settings.KNMapParkingLotProperties
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.TouchType
import com.brisavik.knsdk.map.knmapview.idl.KNMapPOIProperties
import com.brisavik.knsdk.map.knmapview.idl.KNMapRouteProperties
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.knmapview.idl.OnKNMapOverlayObjectClickListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.KNMapThemePreset
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapTheme
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.KNMapSurfaceManager
import com.brisavik.knsdk.mapview.MapViewWithGesture
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

class KNMapControlManager: KNMapViewApi, KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver, AnimationStopListener, RenderListener {
    internal fun setPerspectiveScale(perspectiveScale: Float, force: Boolean) {
        activeRenderer()?.run {
            glReady.set(true)
        }
    }

    var mapTheme: KNMapTheme
        set(value) {
            if (field == value) return
            field = value

            // A dummy theme is stored and its flag cleared, with no mapView or renderer update.
            // After the assignment, field and value are the same object, so both lines clear one
            // flag. setNight relies on this, because it has already changed the renderer itself.
            if(value.isDummy) {
                field.isDummy = false
                value.isDummy = false
                return
            }

            if(field != mapView?.mapTheme) {
                mapView?.mapTheme = field
            }

            // Both casts require the theme to be a KNMapThemePreset; any other KNMapTheme throws
            // ClassCastException here.
            setNightImpl((field as KNMapThemePreset).isNight)
            onDisplayTypeImpl((field as KNMapThemePreset).displayType)
        }

    var useBearingGesture: Boolean = false
        set(value) {
            if (field == value) return

            field = value

            // The guard above means an unchanged value makes no call, and mapView is written only
            // when its own flag differs.
            if (mapView?.useBearingGesture != field) mapView?.useBearingGesture = field
        }

    var usePanningGesture: Boolean = false
        set(value) {
            if (field == value) return

            field = value

            if (mapView?.usePanningGesture != field) mapView?.usePanningGesture = field
        }
    internal var touchCount: Int = 0
    internal var coordinate: FloatPoint? = null
    var retryCount = 0
    internal var touchEventPointCount: Int = 0
    internal var tilt = 0.0f
    private val poiClickListener: PoiActionListener
    private val routeClickListener: RouteActionListener
    private val poiPropertiesListener: PoiPropertiesListener
    private val routePropertiesListener: RoutePropertiesListener
    var onPauseState = false
    internal var multiWindowEnter: AtomicBoolean
    var poiProperties: KNMapPOIProperties? = null
        set(value) {
            if (field == value) return

            // The listener is detached from the old properties before the swap and attached to the
            // new ones, so only the current object reports state changes.
            field?.removeStateChangeListener(poiPropertiesListener)

            field = value

            field?.addStateChangeListener(poiPropertiesListener)

            if (mapView?.poiProperties != field) mapView?.poiProperties = field

            // The renderer's POI click listener exists only while POI properties are set; null
            // removes it.
            if (value == null) {
                activeRenderer()?.poiClickListener = null
            } else {
                activeRenderer()?.poiClickListener = poiClickListener
            }
        }
    var parkingLotProperties: KNMapParkingLotProperties? = null

    internal var nowTouchType: TouchType
    internal var upToTouchType: TouchType
    internal var upToDoubleTapTouchType: TouchType
    var routeProperties: KNMapRouteProperties? = null
        set(value) {
            if (field == value) return
            field?.removeStateChangeListener(routePropertiesListener)
            field = value
            field?.addStateChangeListener(routePropertiesListener)
            if (mapView?.routeProperties != field) mapView?.routeProperties = field
            // With no route properties, the theme falls back to a driveDay theme marked dummy. The
            // routeTheme setter records it only if its colour or widths differ, and never passes
            // it on to mapView or the renderer.
            routeTheme = field?.theme ?: KNMapRouteTheme.driveDay().apply { isDummy = true }
            if (value == null) {
                activeRenderer()?.routeClickListener = null
            } else {
                activeRenderer()?.routeClickListener = routeClickListener
            }
        }
    /**
     * Decides between two paths by comparing glColorInfo and the four widths. For example, if only
     * lineWidth goes from 8 to 10, needsRefresh is true and the full update runs, including colour
     * and size updates. If everything matches, only visibility is reapplied.
     */
    internal var routeTheme: KNMapRouteTheme
        set(value) {
            // 색상과 크기가 같으면 더미가 아닌 테마만 반영한다
            val needsRefresh = field.glColorInfo != value.glColorInfo
                    || field.lineWidth != value.lineWidth
                    || field.strokeWidth != value.strokeWidth
                    || field.alterRouteInfo.lineWidth != value.alterRouteInfo.lineWidth
                    || field.alterRouteInfo.strokeWidth != value.alterRouteInfo.strokeWidth
            // Same look: a dummy value is dropped and the old theme stays. A real value replaces
            // it, takes this as its state observer, and reapplies route and arrow visibility, with
            // no colour or size update.
            if (!needsRefresh) {
                value.let {
                    if (!it.isDummy) {
                        field = it
                        it.onKNRouteThemeStateObserver = this
                        activeRenderer()?.routeController?.routeTheme = field
                        setOnOffRoute(field.isVisibleRoute)
                        setOnOffRouteArrow(field.isVisibleRGArrow)
                    }
                }
                return
            }
            field = value
            // A changed dummy theme becomes the field, but nothing else is touched.
            if (value.isDummy) return
            // mapView's theme is replaced only when it already equals the new theme in colour and
            // every width; otherwise mapView keeps its own theme object.
            if (mapView?.routeTheme?.glColorInfo == field.glColorInfo
                && field.lineWidth == mapView?.routeTheme?.lineWidth
                && field.strokeWidth == mapView?.routeTheme?.strokeWidth
                && field.alterRouteInfo.lineWidth == mapView?.routeTheme?.alterRouteInfo?.lineWidth
                && field.alterRouteInfo.strokeWidth == mapView?.routeTheme?.alterRouteInfo?.strokeWidth) {
                mapView?.routeTheme = field
            }
            field.onKNRouteThemeStateObserver = this
            activeRenderer()?.routeController?.routeTheme = field
            setOnOffRoute(field.isVisibleRoute)
            setOnOffRouteArrow(field.isVisibleRGArrow)
            // Colour and size updates run only on this changed-look path. They are keyed by theme
            // id, and routeSizeUpdate is called once for each flag value.
            colorGroupUpdate(field.id, 30)
            routeSizeUpdate(field.id, true)
            routeSizeUpdate(field.id, false)
        }
    /**
     * Holds route requests deferred by setRoutes while onPauseState is set.
     */
    private val commandQueue = LinkedList<ChannelRequest>()

    internal var surfaceManager: KNMapSurfaceManager? = null

    var mapViewEventListener: KNMapViewEventListener? = null
        set(value) {
            if (field == value) return
            field = value
            if (mapView?.mapViewEventListener != field) mapView?.mapViewEventListener = field
        }

    internal var mapView: KNBaseMapView? = null

    fun setNight(isNight: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.isFlat = isNight
        onUpdateRenderer(60)
        // The renderer has already been switched above, so the new preset is marked dummy. The
        // mapTheme setter then only records it, keeping the current displayType, without calling
        // setNightImpl or writing mapView.
        mapTheme = KNMapThemePreset(isNight, (mapTheme as KNMapThemePreset).displayType).apply { isDummy = true }
    }

    internal fun setNightImpl(isNight: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.isFlat = isNight
        onUpdateRenderer(120)
    }

    fun setOnKNMapOverlayObjectClickListener(onOverlayObjectClickListener: OnKNMapOverlayObjectClickListener) {
        onUpdateRenderer(120)
        activeRenderer()?.overlayClickListener = onOverlayObjectClickListener
        onUpdateRenderer(120)
    }

    fun setOnOffBuilding(isOnOffBuilding: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.buildingsEnabled = isOnOffBuilding
        onUpdateRenderer(120)
    }

    fun setOnOffPoi(isOnOffPoi: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.isTiltEnabled = isOnOffPoi
        onUpdateRenderer(120)
    }

    fun setOnOffRoute(isOnOffRoute: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.routeController?.needsRebuild = isOnOffRoute
        // The flag is written back to a real theme so that it remembers the last visibility; a
        // dummy theme is left unchanged.
        if (!routeTheme.isDummy) {
            routeTheme.isVisibleRoute = isOnOffRoute
        }
        onUpdateRenderer(120)
    }

    fun setOnOffRouteArrow(isOnOffRouteArrow: Boolean) {
        // 120 * 4 gives 480 before the change, against 120 after it.
        onUpdateRenderer(120 * 4)
        activeRenderer()?.routeController?.mainEnabled = isOnOffRouteArrow
        if (!routeTheme.isDummy) {
            routeTheme.isVisibleRGArrow = isOnOffRouteArrow
        }
        onUpdateRenderer(120)
    }

    fun setScreenMask(pixelColor : Int, repeatTime : Long, isOnOffPoi : Boolean){
        activeRenderer()?.let { renderer ->
            val renderState = renderer.renderState
            // A render listener is installed only once, taken from the renderer's
            // renderUpdateCommand, and is reused on later calls.
            if (renderState.renderListener == null) {
                renderState.renderListener = activeRenderer()?.renderUpdateCommand
            }
            if (renderState.visible != isOnOffPoi) {
                renderState.visible = isOnOffPoi
            }

            // Each ARGB channel is scaled to 0..1. For example, 0x80FF0000 gives red 255/255 =
            // 1.0, green and blue 0.0, and alpha 128/255 ≈ 0.502.
            renderState.color = floatArrayOf(
                    Color.red(pixelColor) / 255.0f,
                    Color.green(pixelColor) / 255.0f,
                    Color.blue(pixelColor) / 255.0f,
                    Color.alpha(pixelColor) / 255.0f
            )

            renderState.apply {
                // The interval is chosen from the renderState's current repeatInterval. When that
                // is zero or below, it becomes -1.0. Otherwise a repeatTime of 500 gives 50.0.
                // repeatTimer then restarts from the new interval.
                repeatInterval = if (repeatInterval <= 0.0f) -1.0f else repeatTime.toFloat() / 10.0f
                repeatTimer = repeatInterval
                // 120 * 4 / 3 is integer arithmetic and gives 160.
                renderListener?.onUpdateRenderer(120 * 4 / 3)
            }
        }
    }

    fun setTestGpsLocation(isTestGpsLocation: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()
        onUpdateRenderer(120 / 2)
    }

    fun setTestLandCombineType(testLandCombineType: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.dirty = testLandCombineType
        onUpdateRenderer(120 / 2)
    }

    fun setTraffic(isOnOffTraffic: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.hasOverlay = isOnOffTraffic
        onUpdateRenderer(120 / 2)
    }

    override fun setRoute(route: KNRoute) {
        // A single route is wrapped in a one-element list and goes through the same pause check as
        // setRoutes.
        setRoutes(arrayListOf(route))
    }

    override fun setRoutes(routes: List<KNRoute>) {
        // 일시정지 중이면 경로 요청을 큐에 보관한다
        if (onPauseState && mapView !is MapViewWithGesture) {
            commandQueue.add(ChannelRequest(1, routes, false))
        } else {
            // toList() gives the renderer a new list, so later changes to the caller's list do not
            // reach it.
            activeRenderer()?.setRoutes(routes.toList())
        }
    }
}
