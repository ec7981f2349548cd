/*
 * Completion callback that loads a text cache for every serial in the data map, pairing each one
 * with its cache-map entry. It then calls onComplete.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.cache.MemoryCache
import com.brisavik.knsdk.map.knmaploader.worker.manager.KNQueryFilter

internal class MeshCacheLoader(
    private val onComplete: (KNError?) -> Unit,
    private val cacheOwner: MemoryCache
) : Function3<KNError?, HashMap<Int, List<Any>>, HashMap<Int, List<Any>>, Unit> {
    override fun invoke(
        error: KNError?,
        dataList: HashMap<Int, List<Any>>,
        cacheMap: HashMap<Int, List<Any>>
    ) {
        for (serial in dataList.keys) {
            // A serial missing from cacheMap is loaded with an empty list instead of null, so
            // every key in dataList still reaches loadTextCache.
            val texture = cacheMap[serial] ?: emptyList<Any>()
            cacheOwner.loadTextCache(
                serial,
                cacheOwner.textCaches,
                texture,
                dataList[serial],
                KNQueryFilter.QueryType.TEXT
            )
        }

        // onComplete receives the loader's error, or null, once all serials have been processed.
        val result: KNError? = error
        onComplete.invoke(result)
    }
}
