/*
 * Suspending contract for the POI service, covering a health check, metadata and a nearby search
 * filtered by radiusM and a set of PoiType values. All but weather declare ApiException.Parse;
 * weather yields null unless an implementation overrides it.
 */
package kr.velvabex.cluster.poi

import kr.velvabex.cluster.core.model.PoiType
import kr.velvabex.cluster.core.network.ApiException

interface PoiApi {
    /** 간단 상태 확인. */
    @Throws(ApiException.Parse::class)
    suspend fun health(): HealthResponse

    /** 메타 정보 조회. */
    @Throws(ApiException.Parse::class)
    suspend fun meta(): PoiMetaResponse

    /** 주변 POI 조회. */
    @Throws(ApiException.Parse::class)
    suspend fun nearby(
        lat: Double,
        lon: Double,
        radiusM: Int,
        types: Set<PoiType>,
    ): NearbyPoiResponse

    /** 기상 정보. 기본 구현은 null 을 반환. */
    suspend fun weather(lat: Double, lon: Double): WeatherResponse? = null
}
