/*
 * Watches settings emissions and, when mustRevertPersona holds, rewrites the stored settings so
 * that the persona is DEFAULT and all custom persona text is empty.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.mustRevertPersona

// AI 페르소나 설정 감시 → mustRevertPersona 조건이면 기본값으로 강제 복원
internal class SettingsRevertCollector(
    private val container: AppContainer,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        if (value.mustRevertPersona()) {
            container.settingsRepo.update { current ->
                if (current.mustRevertPersona())
                    current.copy(
                        aiPersona = AiPersona.DEFAULT,
                        customPersonaId = "",
                        customPersonaLabel = "",
                        customPersonaDesc = "",
                    )
                else
                    current
            }
        }
    }
}
