/*
 * Performs one ApiService request for path and pointId and returns its result.
 */
package com.brisavik.knsdk.actor

class RetryRequestTask(
    private val service: ApiService,
    private val path: String,
    private val pointId: Int
) {
    suspend fun run(): Any? {
        return service.request(path, pointId, null)
    }
}
