/*
 * Builds the copilot's spoken Korean reply on the device from the instrument snapshot, user
 * settings, applied setting changes and ranked route and charger lists. The reply is assembled in
 * one StringBuilder in priority order: applied changes first, then the best route if any exist,
 * otherwise the best charger, otherwise a status line with example requests. Companion helpers
 * each turn one copilot action into an updated settings copy. The trip repository is read only for
 * this month's distance in the fallback branch.
 */
package kr.velvabex.cluster.ai

import java.util.Locale
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.ChargerType
import kr.velvabex.cluster.trip.TripAndParkingRepository

class TeRadarAiCopilot(
    private val tripRepo: TripAndParkingRepository,
) {
    /**
     * Each updater expects its matching CopilotAction subtype; the cast throws ClassCastException
     * for any other action, and the passed settings stay unchanged because copy returns a new
     * instance.
     */
    companion object {
        // Settings updaters applied when executing copilot actions.
        private fun applyThemeMode(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetThemeMode
            return settings.copy(appThemeMode = action.mode)
        }

        private fun applyCameraDistance(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetCameraDistance
            return settings.copy(cameraAlertDistanceM = action.meters)
        }

        private fun applyOverspeedTolerance(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetOverspeedTolerance
            return settings.copy(overspeedWarnToleranceKmh = action.kmh)
        }

        private fun applyMinArrivalBattery(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetMinArrivalBattery
            return settings.copy(minArrivalBatteryPct = action.pct)
        }

        private fun applyPreferredChargers(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetPreferredChargers
            return settings.copy(preferredChargerTypes = action.types)
        }

        private fun applyParkingPref(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetParkingPref
            return settings.copy(parkingPreference = action.pref)
        }

        private fun applyMinGraceMinutes(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetMinGraceMinutes
            return settings.copy(minParkingGraceMinutes = action.minutes)
        }

        private fun applyMaxDetourKm(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetMaxDetourKm
            return settings.copy(maxChargeDetourKm = action.km)
        }

        private fun applySoundEnabled(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetSoundEnabled
            return settings.copy(soundEnabled = action.enabled)
        }

        private fun applyPersona(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetPersona
            return settings.copy(aiPersona = action.persona)
        }

        private fun chargerShortLabel(type: ChargerType): String {
            return type.shortLabel
        }
    }

    /**
     * Only the first element of routes and of chargers is used, so both lists are expected to be
     * ranked best-first. Routes take precedence: when both lists are non-empty, chargers only
     * decide whether persona tone is applied at the end.
     */
    private fun buildOnDeviceSmartReply(
        question: String,
        snap: InstrumentSnapshot,
        settings: AppSettings,
        appliedChanges: List<String>,
        chargers: List<RecommendedCharger>,
        routes: List<AiRouteCandidate>,
        destLabel: String
    ): String {
        val sb = StringBuilder()
        
        if (appliedChanges.isNotEmpty()) {
            // Change labels are joined with commas, so two labels read as "A, B" before the
            // confirmation sentence.
            sb.append("${appliedChanges.joinToString(", ")} 설정을 바로 변경했습니다. ")
        }

        if (routes.isNotEmpty()) {
            val bestRoute = routes.first()
            // A blank destination label falls back to a generic word for destination.
            val dest = destLabel.ifBlank { "목적지" }
            sb.append("${dest}까지 최적 경로는 ${bestRoute.label}이며 약 ${bestRoute.distanceKm}킬로미터, ${bestRoute.durationMin}분 소요됩니다. ")
            sb.append("경로상 돌발 ${bestRoute.incidentCount}건, 단속카메라 ${bestRoute.cameraCount}대이며 도착 예상 배터리는 ${bestRoute.estArrivalBatteryPct}%입니다. ")
            
            val charger = bestRoute.recommendedCharger
            // A charge stop is suggested only when the route needs charging and also carries a
            // charger; if needsCharge is true but no charger is attached, the reply still says the
            // route arrives without charging.
            if (bestRoute.needsCharge && charger != null) {
                // Floor and parking details get a leading comma only when present, so the
                // parenthesized badge has no dangling separators.
                val floorStr = if (charger.floorLocation.isNotBlank()) ", ${charger.floorLocation}" else ""
                val parkingStr = if (charger.parkingSummary.isNotBlank()) ", ${charger.parkingSummary}" else ""
                if (charger.fallbackReason.isNotBlank()) sb.append("${charger.fallbackReason}. ")
                
                sb.append("설정하신 최소 ${settings.minArrivalBatteryPct}%보다 부족하므로 ${charger.distanceFromStartKm}킬로미터 앞 ${charger.name}(${charger.typeBadge}${floorStr}${parkingStr}) 경유를 추천합니다. 이곳으로 경로를 바꿀까요?")
            } else {
                sb.append("충전 없이 바로 도착 가능합니다. 이 경로로 안내할까요?")
            }
        } else if (chargers.isNotEmpty()) {
            val bestCharger = chargers.first()
            val bat = snap.batteryPercent
            val distKm = snap.routeDistanceKm
            // Arrival battery is estimated only when battery and route distance are known and the
            // distance exceeds 1 km, using outside temperature first and weather temperature as
            // fallback. Below the minimum, the text states the shortfall; otherwise it opens a
            // sentence that the charger recommendation appended below completes.
            val batMsg = if (bat != null && distKm != null && distKm > 1.0) {
                val arrBat = TeRadarAiEngine.estimateArrivalBatteryPct(bat, settings.fullChargeRangeKm, distKm, snap.outsideTempC ?: snap.weatherTempC)
                if (arrBat < settings.minArrivalBatteryPct) {
                    "현재 배터리 ${bat}%로는 도착 시 ${arrBat}%가 예상되어 최소 ${settings.minArrivalBatteryPct}% 기준에 부족합니다. "
                } else {
                    "현재 배터리 ${bat}%로 도착 예상 잔량은 ${arrBat}%로 충분하지만, 미리 충전하신다면 "
                }
            } else ""
            sb.append(batMsg)
            
            if (bestCharger.fallbackReason.isNotBlank()) {
                sb.append("${bestCharger.fallbackReason}. ")
            }
            val floorStr = if (bestCharger.floorLocation.isNotBlank()) ", ${bestCharger.floorLocation}" else ""
            val parkingStr = if (bestCharger.parkingSummary.isNotBlank()) ", ${bestCharger.parkingSummary}" else ""
            sb.append("선호 조건 기준 가장 좋은 곳은 ${bestCharger.distanceFromStartKm}킬로미터 앞 ${bestCharger.name}(${bestCharger.typeBadge}${floorStr}${parkingStr})입니다. 이곳으로 경로를 바꿀까요?")
        } else {
            // With no routes, chargers or applied changes, the reply reports battery and monthly
            // distance plus sample requests; if changes were applied, the change sentence stands
            // alone.
            if (appliedChanges.isEmpty()) {
                val bat = snap.batteryPercent?.let { "현재 배터리 $it%" } ?: "배터리 정보 대기 중"
                // Locale.US keeps a dot as decimal separator, so 123.456 becomes "123.5".
                val dist = String.format(Locale.US, "%.1f", tripRepo.state.value.thisMonthDistanceKm)
                sb.append("${bat}, 이번 달 누적 주행 거리는 ${dist}킬로미터입니다. '부산까지 최적 경로 찾아줘', '도착 배터리 15퍼로 바꿔줘', '슈퍼차저 추천해줘'처럼 말씀해 보세요.")
            }
        }
        
        val responseBody = sb.toString()
        // Persona tone is applied only when the charger list is empty; any non-empty charger list
        // returns the text unchanged, including replies built in the route branch.
        return if (chargers.isEmpty()) {
            TeRadarAiEngine.applyPersonaTone(settings.aiPersona, responseBody)
        } else {
            responseBody
        }
    }

}
