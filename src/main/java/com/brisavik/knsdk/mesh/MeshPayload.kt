/*
 * Map data of one mesh as it moves between the server, the caches and the stores: its id, version,
 * MD5 and raw bytes, its cache key and bounds, what a sync does with it (kind 1 store, 2 removal)
 * and, once decoded, its layers.
 */
package com.brisavik.knsdk.mesh

import com.brisavik.knsdk.common.util.MBR

open class MeshPayload(
    var id: Int = -1,
    var version: Int = 0,
    var md5: String? = null,
    var data: ByteArray? = null,
    var key: String = "",
    bounds: MBR? = null
) : MeshTile(bounds) {
    var kind: Int = 0

    /** Map level and the server's code of the mesh, which make its path. */
    var level: Int = 0
    var meshCode: Int = 0

    /** Changed since it was read from the store. */
    var dirty: Boolean = false

    fun hasData(): Boolean = data != null

    /** The decoded mesh, when it was decoded before it reached the cache. */
    var layerData: MeshTile? = null

    /** Decoded layers: a layer of map objects and labels per style. */
    var layers: ArrayList<Any> = ArrayList()

    /** Decoded text layers of a text mesh. */
    var textLayers: ArrayList<Any> = ArrayList()
}
