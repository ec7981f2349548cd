/*
 * A POI icon image on its way between the map server, the cache and the store: which icon (name,
 * database key), for which display, and the key its bitmap is cached under.
 */
package com.brisavik.knsdk.mapdata

import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNPOISize
import com.brisavik.knsdk.mesh.MeshPayload
import com.brisavik.knsdk.query.QueryRequest

class PoiIconItem(
    var iconName: String = "",
    var dbKey: Int = -1,
    var displayType: KNDisplayType? = null,
    var cacheKey: String? = null
) : MeshPayload(), QueryRequest {
    /** Fetched in the POI size's own scale (its path) rather than the plain icon path. */
    var isScaled: Boolean = false

    /** The POI size whose scale path a scaled icon is fetched from. */
    var poiSize: KNPOISize = KNPOISize.MEDIUM

    /** The icon database's version, key name and MD5 the icon was listed with. */
    var dbVersion: Int = 0
    var dbKeyName: String? = null
    var dbMd5Data: String? = null
}
