/*
 * Presents a settings flow as a cold flow of model, color and wrap triples, and each collect call
 * collects the upstream through a new triple collector.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel

internal class CarSkinTripleFlow(
    private val upstream: Flow<AppSettings>,
) : Flow<Triple<TeslaCarModel, TeslaCarColor, String>> {
    override suspend fun collect(collector: FlowCollector<Triple<TeslaCarModel, TeslaCarColor, String>>) {
        upstream.collect(CarSkinTripleCollector(downstream = collector))
    }
}
