/*
 * Turns each CarBookState into its shared-sync content hash and passes that Int to the wrapped
 * collector, so later steps depend only on the content.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.FlowCollector

import kr.velvabex.cluster.carbook.CarBookState
import kr.velvabex.cluster.carbook.sharedSyncContentHash

class SharedSyncHashCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<CarBookState> {
    override suspend fun emit(value: CarBookState) {
        downstream.emit(value.sharedSyncContentHash())
    }
}
