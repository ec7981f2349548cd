/*
 * Implements PoiApi by fetching a raw body from a fixed path with getRaw and decoding it through
 * the client's shared json instance. Nearby, meta and health let request errors propagate and wrap
 * decode errors in ApiException.Parse, while weather returns null on any failure.
 */
package kr.velvabex.cluster.poi

import java.util.Locale
import kr.velvabex.cluster.core.model.PoiType
import kr.velvabex.cluster.core.network.ApiException
import kr.velvabex.cluster.core.network.NasHttpClient

class NasPoiApi(private val http: NasHttpClient) : PoiApi {

    override suspend fun nearby(
        lat: Double,
        lon: Double,
        radiusM: Int,
        types: Set<PoiType>,
    ): NearbyPoiResponse {
        // Locale.US keeps a period as the decimal separator whatever the device locale, so 37.5 is
        // sent as 37.500000. An empty types set sends an empty string.
        val params = mapOf(
            "lat" to "%.6f".format(Locale.US, lat),
            "lon" to "%.6f".format(Locale.US, lon),
            "radius" to radiusM.toString(),
            "types" to types.joinToString(",") { it.wire },
        )
        val raw = http.getRaw("/api/v1/pois/nearby", params)
        // Only decoding sits inside the try, so errors thrown by getRaw reach the caller
        // unwrapped, and only malformed bodies become ApiException.Parse.
        return try {
            http.json.decodeFromString(NearbyPoiResponse.serializer(), raw)
        } catch (e: Exception) {
            throw ApiException.Parse(e)
        }
    }

    override suspend fun meta(): PoiMetaResponse {
        val raw = http.getRaw("/api/v1/pois/meta", emptyMap())
        return try {
            http.json.decodeFromString(PoiMetaResponse.serializer(), raw)
        } catch (e: Exception) {
            throw ApiException.Parse(e)
        }
    }

    override suspend fun health(): HealthResponse {
        val raw = http.getRaw("/api/health", emptyMap())
        return try {
            http.json.decodeFromString(HealthResponse.serializer(), raw)
        } catch (e: Exception) {
            throw ApiException.Parse(e)
        }
    }

    // Any failure (network or parse) yields null instead of an exception.
    override suspend fun weather(lat: Double, lon: Double): WeatherResponse? {
        return runCatching {
            // Weather coordinates use five decimals, one fewer than nearby, so 37.5 is sent as
            // 37.50000.
            val params = mapOf(
                "lat" to "%.5f".format(Locale.US, lat),
                "lon" to "%.5f".format(Locale.US, lon),
            )
            val raw = http.getRaw("/api/v1/weather", params)
            try {
                http.json.decodeFromString(WeatherResponse.serializer(), raw)
            } catch (e: Exception) {
                throw ApiException.Parse(e)
            }
        }.getOrNull()
    }
}
