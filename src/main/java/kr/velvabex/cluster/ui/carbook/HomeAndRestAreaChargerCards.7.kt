/*
 * Provides thin accessors over Compose state holders and two suspend loaders that query a backend
 * given by a base URL. Each loader switches to the IO dispatcher, sends a blocking GET with fixed
 * timeouts, rejects any status other than 200 by throwing, and parses the JSON body into plain
 * data objects, with missing fields replaced by defaults. The connection is always disconnected in
 * a finally block, so callers must catch exceptions but need no cleanup of their own.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Each helper only reads or assigns the holder's value, so a write goes through Compose snapshot
 * state and recomposes whatever reads that holder.
 */
private fun readLiveTelemetry(liveTelemetry: State<TeslaLiveTelemetry>): TeslaLiveTelemetry {
    return liveTelemetry.value
}

private fun readItems(items: MutableState<List<RouteRestAreaCharger>>): List<RouteRestAreaCharger> {
    return items.value
}

private fun writeItems(items: MutableState<List<RouteRestAreaCharger>>, list: List<RouteRestAreaCharger>) {
    items.value = list
}

private fun readLoading(loading: MutableState<Boolean>): Boolean {
    return loading.value
}

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readRefreshNonce(refreshNonce: MutableState<Int>): Int {
    return refreshNonce.value
}

private fun writeRefreshNonce(refreshNonce: MutableState<Int>, value: Int) {
    refreshNonce.value = value
}

private fun readActiveViaName(activeViaName: State<String>): String {
    return activeViaName.value
}

/**
 * Looks up charger status around a point within a fixed 300 m radius, filtered by complex name and
 * optionally by zscode.
 */
private suspend fun loadApartmentComplexStatus(
    baseUrl: String,
    lat: Double,
    lon: Double,
    name: String,
    zscode: String,
): ApartmentComplexStatus = withContext(Dispatchers.IO) {
    // The name is URL-encoded so spaces and non-ASCII text survive the query string; lat and lon
    // are inserted unencoded through Double.toString.
    val encName = java.net.URLEncoder.encode(name, "UTF-8")
    // The zscode filter is only sent when a full five-character code is known.
    val zsPart = if (zscode.length == 5) "&zscode=$zscode" else ""
    val url = "$baseUrl/api/v1/ev-chargers/complex-status?lat=$lat&lon=$lon&radiusM=300&name=$encName$zsPart"
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        // A connect or read timeout throws out of this suspend function rather than returning a
        // partial result.
        connectTimeout = 8000; readTimeout = 10000
    }
    try {
        // A non-200 response throws IllegalStateException carrying the code, and the finally block
        // still disconnects.
        if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(body)
        // A missing stations array yields an empty list, and non-object entries are skipped
        // instead of failing the whole parse.
        val arr = root.optJSONArray("stations")
        val list = mutableListOf<ApartmentStationItem>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Absent numeric fields default to 0, except maxOutputKw, which defaults to 7.
                list += ApartmentStationItem(
                    statId = o.optString("statId", ""),
                    name = o.optString("name", ""),
                    busiNm = o.optString("busiNm", ""),
                    location = o.optString("location", ""),
                    distanceM = o.optInt("distanceM", 0),
                    maxOutputKw = o.optInt("maxOutputKw", 7),
                    fastAvailable = o.optInt("fastAvailable", 0),
                    fastTotal = o.optInt("fastTotal", 0),
                    slowAvailable = o.optInt("slowAvailable", 0),
                    slowTotal = o.optInt("slowTotal", 0),
                    chargingCount = o.optInt("chargingCount", 0),
                )
            }
        }
        // Top-level name and zscode fall back to the caller's arguments when the response omits
        // them.
        ApartmentComplexStatus(
            name = root.optString("name", name),
            zscode = root.optString("zscode", zscode),
            totalChargers = root.optInt("totalChargers", 0),
            availableChargers = root.optInt("availableChargers", 0),
            chargingChargers = root.optInt("chargingChargers", 0),
            fastAvailable = root.optInt("fastAvailable", 0),
            fastTotal = root.optInt("fastTotal", 0),
            slowAvailable = root.optInt("slowAvailable", 0),
            slowTotal = root.optInt("slowTotal", 0),
            stations = list,
        )
    } finally { conn.disconnect() }
}

/**
 * Geocodes a free-text query, passing the reference point so the backend can rank hits near it.
 */
private suspend fun searchPlacesGeocode(
    baseUrl: String,
    query: String,
    refLat: Double,
    refLon: Double,
): List<GeocodePlaceHit> = withContext(Dispatchers.IO) {
    val enc = java.net.URLEncoder.encode(query, "UTF-8")
    val url = "$baseUrl/api/v1/nav/geocode?q=$enc&lat=$refLat&lon=$refLon"
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 6000
        readTimeout = 8000
    }
    try {
        if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(body)
        // A body without an items array returns an empty list rather than throwing.
        val arr = root.optJSONArray("items") ?: return@withContext emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // NaN marks a missing coordinate; for example an item with lat 37.5 but no lon is
                // dropped.
                val lat = o.optDouble("lat", Double.NaN)
                val lon = o.optDouble("lon", Double.NaN)
                if (lat.isNaN() || lon.isNaN()) continue
                add(
                    GeocodePlaceHit(
                        name = o.optString("name", query).ifBlank { query },
                        address = o.optString("address", o.optString("roadAddress", "")),
                        lat = lat,
                        lon = lon,
                    ),
                )
            }
        }
    } finally {
        conn.disconnect()
    }
}
