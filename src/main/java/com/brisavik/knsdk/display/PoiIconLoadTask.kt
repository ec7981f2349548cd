/*
 * Loads one POI icon image for MapDataManager (poi_icon table, else the icon server), decodes it
 * packs it into the bitmap atlas and puts it in the icon cache of the mode and display type under "name_dbKey".
 */
package com.brisavik.knsdk.display

import android.graphics.BitmapFactory
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KN_MAP_POI_ICON_PATH
import com.brisavik.knsdk.atlas.BitmapAtlas
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import kotlinx.coroutines.CoroutineScope

internal class PoiIconLoadTask(
    private val manager: MapDataManager,
    private val iconName: String,
    private val autoMode: Boolean,
    private val displayType: KNDisplayType,
    private val resolution: Int,
    private val dbKey: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.request("poi_icon", dbKey, manager.poiIconVersion, manager.poiIconUrl, KN_MAP_POI_ICON_PATH(iconName),
            KNHttpRequestType.KNHttpRequestType_Packet) { err, result ->
            val data = result?.get("data") as? ByteArray
            val bitmap = if (err == null && data != null) BitmapFactory.decodeByteArray(data, 0, data.size) else null
            if (bitmap != null) {
                val atlasKey = "${autoMode}_${displayType.ordinal}_${iconName}_$dbKey"
                BitmapAtlas.submitBitmap(atlasKey, bitmap)
                manager.cacheSet.getPoiIconCache(autoMode, displayType).put("${iconName}_$dbKey", IconCacheEntry(bitmap, atlasKey))
            } else {
                manager.listener?.onLoadResult(resolution, err)
            }
            manager.iconsOnLoading.remove("${autoMode}_${displayType.ordinal}_$iconName")
        }
    }
}
