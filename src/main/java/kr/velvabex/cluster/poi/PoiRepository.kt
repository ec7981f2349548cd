/*
 * Caches nearby points of interest and weather for the current position and a destination,
 * exposing each through a read-only StateFlow. ensureAround refreshes current weather on a TTL,
 * then checks needsFetch once without the mutex and again inside it, so concurrent callers start
 * at most one nearby fetch per stale condition. fetch records the query center and status, and a
 * failure sets a 30-second backoff that needsFetch honors until invalidate clears it. Weather
 * calls swallow exceptions and keep the previous value when the response is null or not ok.
 */
package kr.velvabex.cluster.poi

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kr.velvabex.cluster.core.model.Poi
import kr.velvabex.cluster.core.model.PoiType
import kr.velvabex.cluster.location.GeoMath

/**
 * 주변 POI와 날씨 캐시 + 거리/TTL 기반 리페치 + 동시 패치 방지.
 */
class PoiRepository(
    private val apiProvider: () -> PoiApi,
    private val sourceLabelProvider: () -> String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val fetchRadiusM: Int = 5_000,
    private val refetchDistanceM: Double = 1_500.0,
    private val maxAgeMs: Long = 10 * 60_000L,
) {
    private val _pois = MutableStateFlow<List<Poi>>(emptyList())
    val pois: StateFlow<List<Poi>> = _pois.asStateFlow()
    private val _status = MutableStateFlow(PoiCacheStatus())
    val status: StateFlow<PoiCacheStatus> = _status.asStateFlow()
    private val _weather = MutableStateFlow<WeatherResponse?>(null)
    val weather: StateFlow<WeatherResponse?> = _weather.asStateFlow()
    private val _destWeather = MutableStateFlow<WeatherResponse?>(null)
    val destWeather: StateFlow<WeatherResponse?> = _destWeather.asStateFlow()

    private val mutex = Mutex()
    // NaN means no successful nearby fetch since construction or invalidate, and needsFetch then
    // asks for an immediate fetch.
    private var centerLat = Double.NaN
    private var centerLon = Double.NaN
    private var failBackoffUntil = 0L

    /** 날씨 신선도 추적 — 주기 재갱신용. */
    private var lastWeatherFetchMs = 0L

    /** 목적지 날씨 신선도 추적 — 주기 재갱신용. */
    private var lastDestWeatherFetchMs = 0L

    /**
     * 현재 위치 날씨를 maxAgeMs TTL로 갱신.
     */
    suspend fun ensureCurrentWeather(lat: Double, lon: Double) {
        val now = clock()
        // 이미 날씨가 있고 maxAgeMs 이내면 스킵
        if (_weather.value != null && (now - lastWeatherFetchMs) < maxAgeMs) return
        // The timestamp is set before the call, so a failed or not-ok response still waits a full
        // maxAgeMs before the next try.
        lastWeatherFetchMs = now
        val w = runCatching { apiProvider().weather(lat, lon) }.getOrNull()
        // ok=false 응답은 건너뜀
        if (w != null && w.ok) _weather.value = w
    }

    /** Coordinates of the last destination-weather fetch. */
    private var destWeatherLat = Double.NaN
    private var destWeatherLon = Double.NaN

    suspend fun ensureDestinationWeather(lat: Double?, lon: Double?) {
        if (lat == null || lon == null) {
            if (_destWeather.value != null) {
                _destWeather.value = null
                destWeatherLat = Double.NaN
                destWeatherLon = Double.NaN
            }
            return
        }
        val now = clock()
        // Example: a destination moved 2 km forces a refetch even within the TTL, while a 1 km
        // shift with cached weather is skipped until the TTL runs out.
        val movedFar = destWeatherLat.isNaN() ||
            GeoMath.distanceM(destWeatherLat, destWeatherLon, lat, lon) > 1_500.0
        // 목적지가 바뀌었거나 TTL이 지난 경우에만 갱신
        if (!movedFar && _destWeather.value != null && (now - lastDestWeatherFetchMs) < maxAgeMs) return
        lastDestWeatherFetchMs = now
        destWeatherLat = lat; destWeatherLon = lon
        val w = runCatching { apiProvider().weather(lat, lon) }.getOrNull()
        if (w != null && w.ok) _destWeather.value = w
    }

    private val types = PoiType.entries.toSet()

    suspend fun ensureAround(lat: Double, lon: Double) {
        // 날씨: maxAgeMs TTL로 최신 유지.
        val now = clock()
        // Unlike ensureCurrentWeather, this ignores whether weather is null, so only elapsed time
        // gates it.
        if ((now - lastWeatherFetchMs) >= maxAgeMs) {
            lastWeatherFetchMs = now
            val w = runCatching { apiProvider().weather(lat, lon) }.getOrNull()
            if (w != null && w.ok) _weather.value = w
        }
        if (!needsFetch(lat, lon)) return
        // The second check inside the lock matters because another caller may have finished a
        // fetch while this one waited.
        mutex.withLock { if (needsFetch(lat, lon)) fetch(lat, lon) }
    }

    fun invalidate() {
        centerLat = Double.NaN; centerLon = Double.NaN
        failBackoffUntil = 0L
        _pois.value = emptyList(); _status.value = PoiCacheStatus()
    }

    private fun needsFetch(lat: Double, lon: Double): Boolean {
        val now = clock()
        if (now < failBackoffUntil) return false
        if (centerLat.isNaN()) return true
        // With the default maxAgeMs of 600000, a fetch at time 0 becomes stale at 600001.
        if (now - _status.value.lastFetchMs > maxAgeMs) return true
        // With the default refetchDistanceM, moving more than 1500 m from the last fetch center
        // triggers a refetch even within the TTL.
        return GeoMath.distanceM(centerLat, centerLon, lat, lon) > refetchDistanceM
    }

    private suspend fun fetch(lat: Double, lon: Double) {
        try {
            val api = apiProvider()
            val res = api.nearby(lat, lon, fetchRadiusM, types)
            val items = res.items.mapNotNull { it.toDomain() }
            _pois.value = items; centerLat = lat; centerLon = lon
            _status.value = PoiCacheStatus(items.size, res.dataVersion, clock(), null, sourceLabelProvider())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the previous pois and center stay in place, and status keeps its count
            // and lastFetchMs with only error and sourceLabel replaced.
            failBackoffUntil = clock() + 30_000L
            _status.value = _status.value.copy(lastError = e.message ?: e.javaClass.simpleName, source = sourceLabelProvider())
        }
    }
}
