/*
 * Answer of the resource check of the first text mesh of a list: the labels are downloaded and
 * stored (a failed mesh leaves the query filter), then the list goes on without it.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.mapdata.TextMeshEntry

internal class TextCallback(
    private val textItem: TextMeshEntry,
    private val textItems: ArrayList<TextMeshEntry>,
    private val mapDataLoader: MapDataLoader,
    private val callID: String,
    private val useCache: Boolean,
    private val callback: ((KNError?) -> Unit)?,
    private val url: String,
    private val owner: MapResourceManager
) : (KNError?, String?, String?) -> Unit {
    override fun invoke(error: KNError?, dataUrl: String?, md5: String?) {
        fetchItem(textItem, error, dataUrl, md5, mapDataLoader, callID, useCache, {
            KNQueryFilter.removeEntry(KNQueryFilter.QueryType.TEXT, textItem.id, textItem.key, true)
            textItems.remove(textItem)
            mapDataLoader.loadTexts(textItems, callID, useCache, callback)
        }) {
            StoreTextTask(textItem) {
                textItems.remove(textItem)
                mapDataLoader.loadTexts(textItems, callID, useCache, callback)
            }.execute()
        }
    }
}
