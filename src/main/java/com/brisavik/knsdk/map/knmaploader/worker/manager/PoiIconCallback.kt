/*
 * Answer of the resource check of the first POI icon of a list: the icon is downloaded and stored
 * as a texture (a failed one leaves the query filter), then the list goes on without it.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.mapdata.PoiIconItem

internal class PoiIconCallback(
    private val iconItem: PoiIconItem,
    private val iconItems: ArrayList<PoiIconItem>,
    private val loader: MapDataLoader,
    private val callID: String,
    private val callback: ((KNError?) -> Unit)?,
    private val url: String,
    private val owner: MapResourceManager
) : (KNError?, String?, String?) -> Unit {
    override fun invoke(error: KNError?, dataUrl: String?, md5: String?) {
        fetchItem(iconItem, error, dataUrl, md5, loader, callID, false, {
            KNQueryFilter.removeEntry(KNQueryFilter.QueryType.TEXTURE, iconItem.id, iconItem.key, true)
            iconItems.remove(iconItem)
            loader.loadPoiIcons(iconItems, callID, callback)
        }) {
            StoreTextureTask(iconItem) {
                iconItems.remove(iconItem)
                loader.loadPoiIcons(iconItems, callID, callback)
            }.execute()
        }
    }
}
