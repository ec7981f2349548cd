/*
 * A no-argument callback that, when invoked, writes its captured charger into the shared state, so
 * Compose readers recompose.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.runtime.MutableState

/** 선택한 충전소를 selectedStation에 저장. */
private class SelectChargerAction(
    private val st: NearbyChargerGuideItem,
    private val selectedStation: MutableState<NearbyChargerGuideItem>,
) : () -> Unit {
    override fun invoke() {
        selectedStation.value = st
    }
}
