/*
 * Parses the byte-array payload with RouteParser. Then, under the tileCache monitor, it moves the
 * key from pendingTiles into tileCache in one step. The callback receives the parser and a null
 * error only after the lock is released.
 */
package com.brisavik.knsdk.matching

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.route.ParsedRouteData
import com.brisavik.knsdk.route.RouteParser
import java.io.Serializable

internal class CacheLoadTask(
    private val data: Serializable,
    private val cache: NetworkLinkCache,
    private val callback: ((KNError?, ParsedRouteData) -> Unit)?,
    private val key: String,
) {
    fun run(): Unit? {
        val parser = RouteParser(data as ByteArray)
        val target = cache
        val resultKey = key

        synchronized(target.tileCache) {
            target.pendingTiles.remove(resultKey)
            target.tileCache.put(resultKey, CachedResult(parser))
        }

        return callback?.invoke(null, parser)
    }
}
