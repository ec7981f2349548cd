package com.brisavik.knsdk.display

import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.cache.CacheSettings
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.TrafficColorPicker
import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.layer.parking.ParkingArea
import com.brisavik.knsdk.lod.LodManager
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLot
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.maplayer.MapLayer
import com.brisavik.knsdk.mesh.MeshPayload
import com.brisavik.knsdk.meshdata.TextMesh
import com.brisavik.knsdk.session.MapLevelData
import com.brisavik.knsdk.util.FontType
import java.util.Date

/**
 * The map data side the download manager reports to (its local map store, if it has one), the
 * parking lot manager asks and the map renderer draws from: a provider without parking lots answers
 * a lot request with null and leaves floor state requests unanswered, and one without meshes
 * answers every mesh query with null.
 */
interface MapController {
    fun cacheSettings(): CacheSettings?

    fun requestParkingLot(parkingLotId: Int, complete: (KNMapParkingLot?) -> Unit) {
        complete(null)
    }

    fun requestParkingLotFloorAreaStates(
        parkingLotId: Int,
        floorName: String,
        type: Int,
        complete: (status: Map<String, Boolean>, time: Date) -> Unit
    ) {
    }

    fun requestParkingLotFloorsAreaStates(
        parkingLotId: Int,
        floorNames: List<String>,
        type: Int,
        complete: (status: Map<String, Map<String, Boolean>>, time: Date) -> Unit
    ) {
    }

    /** The text meshes of a view, as a provider that selects its own layers gives them. */
    fun selectLayers(
        fast: Boolean, sub: Boolean, isHighDensity: Boolean, displayType: KNDisplayType, bounds: MBR, level: Int,
        lodManager: LodManager, screenToPoint: List<FloatPoint>
    ): List<LayerData>? = null

    /** The visible geometry (route) meshes of a view and their UV sub meshes. */
    fun queryRouteMeshes(
        levelOffset: Int, index: Int, withUv: Boolean, isAuto: Boolean, isSub: Boolean, queryMbr: MBR, level: Int,
        displayType: KNDisplayType, lodManager: LodManager, screenToPoint: List<FloatPoint>,
        screenToFitPoint: List<FloatPoint>, reserved: Boolean
    ): Pair<List<LayerData>, List<LayerData>>? = null

    /** The visible text meshes of a view and their UV sub meshes. */
    fun queryMapMeshes(
        index: Int, withUv: Boolean, isAuto: Boolean, isSub: Boolean, queryMbr: MBR, level: Int,
        displayType: KNDisplayType, lodManager: LodManager, screenToPoint: List<FloatPoint>, reserved: Boolean
    ): Pair<List<LayerData>, List<LayerData>>? = null

    /** The visible traffic meshes of a view. */
    fun queryTrafficMeshes(
        index: Int, isSub: Boolean, palette: TrafficColorPicker, theme: KNMapRouteTheme?, queryMbr: MBR, level: Int,
        displayType: KNDisplayType, lodManager: LodManager, screenToPoint: List<FloatPoint>
    ): List<LayerData>? = null

    /** One parking area per floor of each parking lot in the view, with the lot it belongs to. */
    fun findParkingAreas(
        viewId: Int, highDetail: Boolean, cameraMoving: Boolean, displayType: KNDisplayType, region: MapLevelData?,
        viewBounds: MBR, center: FloatPoint, busy: Boolean
    ): List<Pair<*, ParkingArea>>? = null

    /** A parking area that left the view or the selected floor. */
    fun releaseParkingArea(area: ParkingArea, viewId: Int) {
    }

    /**
     * The atlas region of a label's icon (entry 0 of texts/keys, entry 1 with useAltStyle) with its
     * text, or null while it is still being loaded.
     */
    fun loadIcon(
        zoomLevel: Int, useAnimation: Boolean, useAltStyle: Boolean, displayType: KNDisplayType,
        texts: ArrayList<String>, keys: ArrayList<Int>, force: Boolean
    ): FontType? = null

    /** A map view that goes away: what the provider keeps for it is dropped. */
    fun detach(viewId: Int) {
    }

    companion object {
        /** A text mesh as the label solvers take it: its text layers, under the mesh's id and outline. */
        private fun textMeshes(meshes: List<LayerData>?): List<LayerData>? = meshes?.map { mesh ->
            if (mesh !is MeshPayload) mesh else TextMesh(mesh.textLayers.filterIsInstance<MapLayer>()).apply {
                meshId = mesh.meshId
                meshVersion = mesh.version.toLong()
                points = mesh.points
            }
        }

        /** The text meshes of the view for the label solve: (meshes, UV sub meshes), null with none. */
        @JvmStatic
        fun selectVisibleLayers(
            controller: MapController?, viewId: Int, levelFilter: Boolean, isHighDensity: Boolean, moving: Boolean,
            bounds: MBR, level: Int, displayType: KNDisplayType, lodManager: LodManager, screenToPoint: List<FloatPoint>
        ): Pair<List<LayerData>?, List<LayerData>?>? {
            val meshes = controller?.queryMapMeshes(viewId, levelFilter, isHighDensity, moving, bounds, level, displayType,
                lodManager, screenToPoint, false) ?: return null
            return textMeshes(meshes.first) to textMeshes(meshes.second)
        }

        /** The geometry meshes of the view: (meshes, UV sub meshes), null with none. */
        @JvmStatic
        fun selectMeshLayers(
            controller: MapController?, meshSource: MeshSource?, viewId: Int, levelFilter: Boolean, isHighDensity: Boolean,
            moving: Boolean, bounds: MBR, level: Int, displayType: KNDisplayType, lodManager: LodManager,
            screenToPoint: List<FloatPoint>, screenToFitPoint: List<FloatPoint>
        ): Pair<List<LayerData>?, List<LayerData>?>? =
            controller?.queryRouteMeshes(0, viewId, levelFilter, isHighDensity, moving, bounds, level, displayType,
                lodManager, screenToPoint, screenToFitPoint, false)

        /** The traffic meshes of the view, null with none. */
        @JvmStatic
        fun selectTrafficLayers(
            controller: MapController?, viewId: Int, moving: Boolean, palette: TrafficColorPicker, theme: KNMapRouteTheme?,
            bounds: MBR, level: Int, displayType: KNDisplayType, lodManager: LodManager, screenToPoint: List<FloatPoint>
        ): List<LayerData>? =
            controller?.queryTrafficMeshes(viewId, moving, palette, theme, bounds, level, displayType, lodManager, screenToPoint)
    }
}
