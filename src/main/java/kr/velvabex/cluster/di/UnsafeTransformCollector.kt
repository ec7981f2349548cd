/*
 * Hands each upstream value on to the wrapped Int collector, cast to Int.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.FlowCollector

internal class UnsafeTransformCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = downstream.emit(value as Int)
}
