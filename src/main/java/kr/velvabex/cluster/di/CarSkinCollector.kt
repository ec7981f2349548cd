/*
 * Passes each model, color and wrap triple, together with the container's application context, to
 * the car-skin store's fallback check.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.ble.Esp32CarSkinStore
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel

internal class CarSkinCollector(
    private val container: AppContainer,
) : FlowCollector<Triple<TeslaCarModel, TeslaCarColor, String>> {
    override suspend fun emit(triple: Triple<TeslaCarModel, TeslaCarColor, String>) {
        // The third element is the custom wrap file name taken from settings.
        val (model, color, wrap) = triple
        Esp32CarSkinStore.ensureFallbackIfNeeded(
            container.appContext,
            model,
            color,
            wrap,
        )
    }
}
