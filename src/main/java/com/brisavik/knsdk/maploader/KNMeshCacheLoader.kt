/*
 * What the mesh store knows of the loaded map: the grid of each mesh layer (route geometry, map
 * texts, traffic: its scale, bounds and levels), the parking lots with the scale range of each
 * parking level of detail, and the factory of the route layer's base mesh and tile outlines.
 */
package com.brisavik.knsdk.maploader

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.layer.MeshLevel
import com.brisavik.knsdk.map.MapEntry
import com.brisavik.knsdk.mesh.CachedMesh

object KNMeshCacheLoader {
    /** A mesh layer's grid; ready once it has levels. center is worked out from bounds when needed. */
    class MeshConfig(val scale: Float, val bounds: MBR, val levels: List<MeshLevel>) {
        var center: IntPoint? = null

        fun isReady(): Boolean = levels.isNotEmpty()
    }

    /** A parking level of detail: the scales it is drawn for. */
    class LodRange(val minScale: Float, val maxScale: Float, val lod: Int)

    class ParkingMapInfo(val scale: Float, val parkingLots: List<MapEntry>, val lodRanges: List<LodRange>)

    class MeshFactory {
        /** The route layer's base mesh: the layer's whole bounds, with the given mesh id. */
        fun createBaseMesh(config: MeshConfig, meshId: Int): CachedMesh =
            CachedMesh(MBR(IntPoint(0, 0), IntPoint(config.bounds.max.x - config.bounds.min.x,
                config.bounds.max.y - config.bounds.min.y))).apply { this.meshId = meshId }

        /** A tile's outline, drawn before the tile's own shapes. */
        fun createOutline(bounds: MBR): MBR = MBR(IntPoint(bounds.min.x, bounds.min.y), IntPoint(bounds.max.x, bounds.max.y))
    }

    @Volatile
    @JvmField
    var routeConfig: MeshConfig? = null

    @Volatile
    @JvmField
    var mapConfig: MeshConfig? = null

    @Volatile
    @JvmField
    var trafficConfig: MeshConfig? = null

    @Volatile
    @JvmField
    var parkingMapInfo: ParkingMapInfo? = null

    @JvmField
    val meshFactory = MeshFactory()

    fun currentTrafficConfig(): MeshConfig? = trafficConfig

    /** The parking lots by id, null while none are loaded. */
    fun parkingLotMap(): Map<Int, MapEntry>? = parkingMapInfo?.parkingLots?.associateBy { it.id }
}
