/*
 * Fetches highway rest-area chargers along a route from an HTTP endpoint and turns the JSON reply
 * into RouteRestAreaCharger values. The suspend function runs its blocking network work on the IO
 * dispatcher and builds a GET query from the start and end coordinates. It returns an empty list
 * when the status is not 200 or the items array is absent.
 */
package kr.velvabex.cluster.ui.carbook

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

private suspend fun fetchRouteRestAreas(
    baseUrl: String,
    startLat: Double,
    startLon: Double,
    endLat: Double,
    endLon: Double,
): List<RouteRestAreaCharger> = withContext(Dispatchers.IO) {
    // The query always uses maxDetourKm=4 and limit=8. Coordinates go in through Double's string
    // form, so a latitude of 37.5 becomes "37.5".
    val urlStr = "$baseUrl/api/v1/ev-chargers/rest-areas-along-route" +
        "?startLat=$startLat&startLon=$startLon&endLat=$endLat&endLon=$endLon" +
        "&maxDetourKm=4&limit=8"
    val url = URL(urlStr)
    val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 6_000
        readTimeout = 8_000
    }
    try {
        // Reading responseCode sends the request. Connection and JSON errors are not caught here,
        // so they reach the caller.
        if (conn.responseCode != 200) return@withContext emptyList()
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val arr = JSONObject(body).optJSONArray("items") ?: return@withContext emptyList()
        val out = mutableListOf<RouteRestAreaCharger>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            val it = arr.optJSONObject(i) ?: continue
            val operatorsArr = it.optJSONArray("operators")
            val operators = mutableListOf<String>()
            if (operatorsArr != null) {
                for (j in 0 until operatorsArr.length()) {
                    val op = operatorsArr.optString(j)
                    // Blank operator names are dropped.
                    if (op.isNotBlank()) operators.add(op)
                }
            }
            out.add(
                RouteRestAreaCharger(
                    id = it.optString("id", ""),
                    name = it.optString("name", "고속도로 휴게소"),
                    addr = it.optString("addr", ""),
                    lat = it.optDouble("lat", 0.0),
                    lon = it.optDouble("lon", 0.0),
                    distanceFromStartKm = it.optDouble("distanceFromStartKm", 0.0),
                    detourKm = it.optDouble("detourKm", 0.0),
                    fastAvailable = it.optInt("fastAvailable", 0),
                    fastTotal = it.optInt("fastTotal", 0),
                    // -1 marks an unknown NACS availability
                    nacsAvailable = if (it.isNull("nacsAvailable")) -1 else it.optInt("nacsAvailable", -1),
                    nacsTotal = it.optInt("nacsTotal", 0),
                    hasSupercharger = it.optBoolean("hasSupercharger", false),
                    maxOutputKw = it.optInt("maxOutputKw", 50),
                    operators = operators,
                ),
            )
        }
        out
    } finally {
        // Runs on success, on early return and on exceptions alike.
        conn.disconnect()
    }
}
