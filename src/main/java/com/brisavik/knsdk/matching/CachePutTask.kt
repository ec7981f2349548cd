/*
 * Wraps the byte-array payload in RouteDataBytes and stores it under key in the shared tileCache
 * while holding that cache's monitor, returning whatever put returns.
 */
package com.brisavik.knsdk.matching

import com.brisavik.knsdk.route.RouteDataBytes
import java.io.Serializable

internal class CachePutTask(
    private val data: Serializable,
    private val cache: NetworkLinkCache,
    private val key: String,
) {
    fun run(): CachedResult? {
        val routeData = RouteDataBytes(data as ByteArray)
        synchronized(cache.tileCache) {
            return cache.tileCache.put(key, CachedResult(routeData))
        }
    }
}
