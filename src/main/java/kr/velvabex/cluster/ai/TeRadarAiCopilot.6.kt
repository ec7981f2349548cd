/*
 * Turns a list of copilot actions into settings changes or navigation hand-offs, and builds a
 * readable log of what was done. Each settings action runs its own update on the shared
 * SettingsRepository, copying the current settings with one field replaced. Because the updates
 * run one after another, later actions see the results of earlier ones. Candidate-selection
 * actions change no settings and only produce a message. The returned strings keep the input
 * order, one per action.
 */
package kr.velvabex.cluster.ai

import kr.velvabex.cluster.ai.TeRadarAiEngine.CopilotAction
import kr.velvabex.cluster.core.settings.SettingsRepository

/**
 * Holds no mutable state of its own; settings changes go through settingsRepo.
 */
class TeRadarAiCopilot(
    private val settingsRepo: SettingsRepository,
) {
    // Applies each copilot action in order and returns one message per applied action.
    private suspend fun executeActions(actions: List<CopilotAction>): List<String> {
        val applied = mutableListOf<String>()
        // Actions are applied one at a time in list order, so if two actions set the same field,
        // the later one wins.
        for (action in actions) {
            when (action) {
                is CopilotAction.SetCameraDistance -> {
                    settingsRepo.update { it.copy(cameraAlertDistanceM = action.meters) }
                    applied += "카메라 경고 거리 → ${action.meters}m"
                }
                is CopilotAction.SetOverspeedTolerance -> {
                    settingsRepo.update { it.copy(overSpeedToleranceKmh = action.kmh) }
                    applied += "과속 허용 오차 → +${action.kmh}km/h"
                }
                is CopilotAction.SetMinArrivalBattery -> {
                    settingsRepo.update { it.copy(minArrivalBatteryPct = action.pct) }
                    applied += "도착 최소 배터리 → ${action.pct}%"
                }
                is CopilotAction.SetPreferredChargers -> {
                    settingsRepo.update { it.copy(preferredChargerTypes = action.types) }
                    applied += "선호 충전방식 → ${action.types.joinToString("·") { t -> t.label }}"
                }
                is CopilotAction.SetParkingPref -> {
                    settingsRepo.update { it.copy(chargerParkingPref = action.pref) }
                    applied += "충전소 주차조건 → ${action.pref.label}"
                }
                is CopilotAction.SetMinGraceMinutes -> {
                    settingsRepo.update { it.copy(chargerMinGraceMinutes = action.minutes) }
                    // Zero is shown with the "doesn't matter" wording instead of "0분 이상"; any
                    // other value, such as 15, reads "15분 이상".
                    applied += "최소 회차시간 → ${if (action.minutes == 0) "상관없음" else "${action.minutes}분 이상"}"
                }
                is CopilotAction.SetMaxDetourKm -> {
                    settingsRepo.update { it.copy(chargerMaxDetourKm = action.km) }
                    applied += "충전소 최대 우회거리 → ${action.km}km 이내"
                }
                is CopilotAction.SetPersona -> {
                    settingsRepo.update { it.copy(aiPersona = action.persona) }
                    applied += "AI 페르소나 → ${action.persona.label}"
                }
                is CopilotAction.SetThemeMode -> {
                    settingsRepo.update { it.copy(clusterThemeMode = action.mode) }
                    applied += "화면 테마 → ${action.mode.label}"
                }
                is CopilotAction.SetSoundEnabled -> {
                    // One enabled flag switches the global voice and beep master in a
                    // single update.
                    settingsRepo.update { it.copy(
                        soundEnabled = action.enabled,
                    ) }
                    applied += if (action.enabled) "음성 안내 → 켜짐" else "음성 안내 → 꺼짐"
                }
                is CopilotAction.SendToTeslaNav -> {
                    // The name and coordinates are passed unchanged into NavActionTarget before
                    // sending.
                    val target = NavActionTarget(action.name, action.lat, action.lon)
                    sendTargetToTeslaNav(target)
                    applied += "테슬라 내비 전송 → ${action.name}"
                }
                is CopilotAction.SelectRouteCandidate -> {
                    // A blank reason adds nothing; a reason such as "최단" with index 2 yields "후보
                    // 2번 (최단)".
                    val reason = action.reason.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                    applied += "AI 최적 경로 선정 → 후보 ${action.index}번$reason"
                }
                is CopilotAction.SelectChargerCandidate -> {
                    val reason = action.reason.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                    applied += "AI 최적 충전소 선정 → 후보 ${action.index}번$reason"
                }
            }
        }
        // An empty action list returns an empty list.
        return applied
    }

}
