package kr.velvabex.cluster.di

import kr.velvabex.cluster.poi.PoiApi

/**
 * [AppContainer.poiApi] 를 호출하는 [PoiApi] 공급자.
 */
internal class PoiApiProvider(
    private val container: AppContainer,
) : () -> PoiApi {
    /** [AppContainer.poiApi] 가 만든 [PoiApi] 인스턴스를 반환한다. */
    override fun invoke(): PoiApi = container.poiApi()
}
