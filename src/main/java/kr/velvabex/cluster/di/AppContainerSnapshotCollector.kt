/*
 * Acts as a snapshot collector that reads the phone role from the current settings value on every
 * emission. A role change therefore applies from the next snapshot without collecting again.
 */
package kr.velvabex.cluster.di

import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.PhoneRole
import kotlinx.coroutines.flow.FlowCollector

/** 계기 스냅샷을 로컬 자동화 엔진과 AI 코파일럿의 주행 tick 에 전달한다 (CLUSTER_DISPLAY 모드 제외). */
internal class AppContainerSnapshotCollector(
    private val container: AppContainer,
) : FlowCollector<InstrumentSnapshot> {
    override suspend fun emit(snap: InstrumentSnapshot) {
        // Snapshots skipped in cluster display mode are dropped, not queued for later.
        if (container.settingsRepo.settings.value.phoneRole != PhoneRole.CLUSTER_DISPLAY) {
            container.localAutomationEngine.onSnapshot(snap)
            container.aiCopilot.onDrivingTick(snap, System.currentTimeMillis())
        }
    }
}
