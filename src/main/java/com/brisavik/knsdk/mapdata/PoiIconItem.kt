/*
 * A POI icon image on its way between the map server, the cache and the store: which icon (name,
 * database key), for which display, and the key its bitmap is cached under.
 */
package com.brisavik.knsdk.mapdata

import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.mesh.MeshPayload
import com.brisavik.knsdk.query.QueryRequest

class PoiIconItem(
    var iconName: String? = null,
    var dbKey: Int = -1,
    var displayType: KNDisplayType? = null,
    var cacheKey: String? = null
) : MeshPayload(), QueryRequest
