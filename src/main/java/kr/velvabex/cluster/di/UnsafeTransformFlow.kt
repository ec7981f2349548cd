/*
 * Wraps an upstream flow of any values as a Flow of Int; each collect call re-collects the
 * upstream through an UnsafeTransformCollector built around the caller's collector.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 업스트림 값을 Int 로 변환해 내보내는 Flow 래퍼
class UnsafeTransformFlow(
    private val upstream: Flow<Any?>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(UnsafeTransformCollector(collector))
    }
}
