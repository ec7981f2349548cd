/*
 * Asks the map server for a parking lot's spot states: the query (which floors) is posted to the
 * lot's parking path + "/status", and the answer ({"floors": {floor: {spot id: occupied}}}) is
 * handed back with the time it came. A refresh sends the last query of that lot, floor and type
 * again.
 */
package com.brisavik.knsdk.maploader

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.KN_MAP_MESH_PARKING_PATH
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.concurrent.KNMapTaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

/**
 * Keeps one shared ParkingStatusLoader, so the requests kept for refresh are shared by all
 * callers.
 */
object ParkingDataService {
    class ParkingStatusLoader {
        private class Request(val query: JSONObject, val callback: (KNError?, JSONObject?, Date) -> Unit)

        /**
         * Kept requests keyed "lot_floor_type"; a later kept request for the same key replaces the
         * earlier one, and every access is synchronized on the map.
         */
        private val lastRequests = HashMap<String, Request>()

        fun request(
            parkingLotId: Int,
            floorRefIdx: Int,
            query: JSONObject,
            type: Int,
            callback: (KNError?, JSONObject?, Date) -> Unit,
            cached: Boolean,
            keep: Boolean
        ) {
            /**
             * Only a kept request can be sent again by refresh.
             */
            if (keep) {
                synchronized(lastRequests) { lastRequests["${parkingLotId}_${floorRefIdx}_$type"] = Request(query, callback) }
            }
            /**
             * Each call starts its own coroutine on the IO dispatcher, so the callback runs on
             * that worker thread, and cancel cannot stop a request already launched.
             */
            CoroutineScope(KNMapTaskManager.workerPool.ioDispatcher()).launch {
                val answer = try {
                    // Trailing slashes of the server URL are trimmed, so exactly one "/" joins it
                    // to the parking path before "/status".
                    val url = (KNSDK.configuration?.mapServerUrl ?: "").trimEnd('/') + "/" +
                        KN_MAP_MESH_PARKING_PATH(parkingLotId) + "/status"
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.outputStream.use { it.write(query.toString().toByteArray()) }
                        // Only an HTTP 200 body is parsed; any other status leads to the C020
                        // error below.
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            JSONObject(connection.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8))
                        } else {
                            null
                        }
                    } finally {
                        // In finally, so the connection is closed after a failed write or parse
                        // too.
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    // Any failure, including unparseable JSON, falls to null and so to C020.
                    null
                }
                if (answer != null) {
                    callback(null, answer, Date())
                } else {
                    callback(errorWithCode("C020", "Network Request Failed - parking status of $parkingLotId"), null, Date())
                }
            }
        }

        /** Forgets the kept request, so refresh no longer sends it again. */
        fun cancel(parkingLotId: Int, floorRefIdx: Int, type: Int) {
            synchronized(lastRequests) { lastRequests.remove("${parkingLotId}_${floorRefIdx}_$type") }
        }

        fun refresh(parkingLotId: Int, floorRefIdx: Int, type: Int) {
            // With nothing kept for this key, refresh does nothing and the callback is not called.
            val last = synchronized(lastRequests) { lastRequests["${parkingLotId}_${floorRefIdx}_$type"] } ?: return
            // keep=false leaves the kept entry as it is, so each refresh sends the same query
            // again.
            request(parkingLotId, floorRefIdx, last.query, type, last.callback, false, false)
        }
    }

    @JvmField
    val loader = ParkingStatusLoader()
}
