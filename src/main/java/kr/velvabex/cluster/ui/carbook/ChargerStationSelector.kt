/*
 * Acts as a no-argument callback that, when invoked, writes its fixed charger item into the shared
 * selectedStation state.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.runtime.MutableState

internal class ChargerStationSelector(
    private val st: NearbyChargerGuideItem,
    private val selectedStation: MutableState<NearbyChargerGuideItem?>,
) : () -> Unit {
    override fun invoke() {
        selectedStation.value = st
    }
}
