/*
 * Merges a decoded Tesla spec into the current settings, keeping existing values wherever the spec
 * has none. It writes only when the model, the full-charge range or the color would change.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.vehicle.DecodedTeslaSpec

/** TeslaSpec → AppSettings 자동 sync. */
internal class TeslaSpecSettingsCollector(
    private val container: AppContainer,
) : FlowCollector<DecodedTeslaSpec> {
    /** 디코딩된 차종·완충 주행거리·외장 색을 AppSettings 에 반영한다. 값이 바뀌지 않았으면 갱신하지 않는다. */
    override suspend fun emit(value: DecodedTeslaSpec) {
        val spec = value
        val cur = container.settingsRepo.settings.value
        // Null spec fields fall back to the current setting, so a partial decode never clears a
        // value.
        val nextModel = spec.carModel ?: cur.teslaCarModel
        val nextRange = spec.fullChargeRangeKm ?: cur.fullChargeRangeKm
        // 사용자가 직접 색을 지정했으면 디코딩된 외장 색으로 덮어쓰지 않는다.
        val nextColor = when {
            cur.userCustomColorOverride -> cur.teslaCarColor
            spec.exteriorColor == null -> cur.teslaCarColor
            else -> spec.exteriorColor
        }
        // The early return needs all three values to match; any single difference rewrites all
        // three fields in one update.
        if (nextModel == cur.teslaCarModel &&
            nextRange == cur.fullChargeRangeKm &&
            nextColor == cur.teslaCarColor) return
        container.settingsRepo.update {
            it.copy(
                fullChargeRangeKm = nextRange,
                teslaCarModel = nextModel,
                teslaCarColor = nextColor,
            )
        }
    }
}
