/*
 * Takes the car model, car color and custom wrap file name from each settings value and forwards
 * them downstream as one triple, in that order.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel

internal class CarSkinTripleCollector(
    private val downstream: FlowCollector<Triple<TeslaCarModel, TeslaCarColor, String>>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        downstream.emit(Triple(settings.teslaCarModel, settings.teslaCarColor, settings.customWrapFileName.orEmpty()))
    }
}
