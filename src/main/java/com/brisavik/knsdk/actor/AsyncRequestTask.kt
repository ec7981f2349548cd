/*
 * Suspends on a single ApiService request for path and pointId, returning its result.
 */
package com.brisavik.knsdk.actor

class AsyncRequestTask(
    private val service: ApiService,
    private val path: String,
    private val pointId: Int
) {
    suspend fun run(): Any? {
        return service.request(path, pointId, null)
    }
}
