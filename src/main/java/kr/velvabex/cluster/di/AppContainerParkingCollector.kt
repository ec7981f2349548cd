/*
 * Hands the parking OCR controller the current enabled flag and each snapshot's gear, speed and
 * GPS validity. It does this on every tick even when the feature is off, so the controller itself
 * decides what a disabled state means.
 */
package kr.velvabex.cluster.di

import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.parking.UndergroundParkingOcrController
import kotlinx.coroutines.flow.FlowCollector

/** 텔레메트리 틱마다 지하주차 OCR 컨트롤러에 설정 토글과 변속·속도·GPS 상태를 전달한다. */
internal class AppContainerParkingCollector(
    private val container: AppContainer,
    private val undergroundParkingOcr: UndergroundParkingOcrController,
) : FlowCollector<InstrumentSnapshot> {
    override suspend fun emit(snap: InstrumentSnapshot) {
        // Read per tick rather than captured at construction, so toggling the setting takes effect
        // from the next snapshot.
        val enabled = container.settingsRepo.settings.value.undergroundParkingOcrEnabled
        undergroundParkingOcr.onTelemetryTick(
            enabled,
            snap.gear,
            snap.speedKmh,
            snap.gpsValid,
        )
    }
}
