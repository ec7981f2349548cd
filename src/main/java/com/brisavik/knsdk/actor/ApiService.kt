/*
 * A service that answers one request for a path and point id.
 */
package com.brisavik.knsdk.actor

interface ApiService {
    suspend fun request(path: String, pointId: Int, body: Any?): Any?
}
