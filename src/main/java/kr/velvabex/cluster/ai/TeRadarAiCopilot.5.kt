/*
 * Chooses where to navigate from route and charger recommendations and dispatches that target,
 * first to the user's default external navigation app by deep link, otherwise through
 * TeslaNavSender. buildNavTarget turns recommendations into a NavActionTarget, and
 * sendTargetToTeslaNav delivers one. Both work through _uiState: the first reads the earlier
 * suggestion from it, and the second writes the outcome message into it.
 */
package kr.velvabex.cluster.ai

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kr.velvabex.cluster.core.settings.DefaultNavApp
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.vehicle.VehicleRepository

class TeRadarAiCopilot(
    private val context: Context,
    internal val settingsRepo: SettingsRepository,
    private val vehicleRepo: VehicleRepository,
    private val onLocalRouteSelected: (String, Double, Double) -> Unit,
) {
    /**
     * Read for suggestedNavTarget and written only through copy(navSendResultMessage = …), so the
     * other fields of CopilotUiState keep their values.
     */
    private val _uiState = MutableStateFlow(CopilotUiState())

    // Picks the waypoint charger when the best route needs a charge, otherwise the destination,
    // otherwise the best charger, otherwise the currently suggested target.
    private fun buildNavTarget(
        bestRoute: AiRouteCandidate?,
        bestCharger: RecommendedCharger?,
        targetDestCoords: Pair<Double, Double>?,
        resolvedDestLabel: String,
    ): NavActionTarget? {
        // Branch order matters: a route that needs charging sends the user to the charger first.
        // Such a route without a charger still reaches the destination branch when coordinates
        // exist.
        return if (bestRoute != null && bestRoute.needsCharge && bestCharger != null) {
            NavActionTarget(
                bestCharger.name,
                bestCharger.lat,
                bestCharger.lon,
                "경유 추천 (${bestCharger.richSubtitle})",
                bestCharger.naverPlaceUrl,
                bestCharger.kakaoPlaceUrl,
            )
        } else if (bestRoute != null && targetDestCoords != null) {
            // A blank resolved label becomes the generic fallback text. The subtitle combines
            // route label, distance, duration and the estimated battery percentage on arrival.
            NavActionTarget(
                resolvedDestLabel.ifBlank { "추천 목적지" },
                targetDestCoords.first,
                targetDestCoords.second,
                "${bestRoute.label} · ${bestRoute.distanceKm}km · 약 ${bestRoute.durationMin}분 (도착 예상 ${bestRoute.estArrivalBatteryPct}%)",
            )
        } else if (bestCharger != null) {
            NavActionTarget(
                bestCharger.name,
                bestCharger.lat,
                bestCharger.lon,
                bestCharger.richSubtitle,
                bestCharger.naverPlaceUrl,
                bestCharger.kakaoPlaceUrl,
            )
        } else {
            // Used when there is neither a charger nor a route with destination coordinates, so
            // the existing suggestion is returned unchanged.
            _uiState.value.suggestedNavTarget
        }
    }

    // Opens the user's default navigation app; falls back to sending the destination to the Tesla
    // when Tesla is the default or the external app could not be launched.
    suspend fun sendTargetToTeslaNav(target: NavActionTarget): TeslaNavSender.SendResult {
        // Runs before any app is chosen. An exception from the callback is swallowed so it cannot
        // stop the send.
        runCatching { onLocalRouteSelected(target.name, target.lat, target.lon) }

        val navApp = settingsRepo.settings.value.defaultNavApp
        if (navApp != DefaultNavApp.TESLA) {
            // The target name is URL-encoded as UTF-8 so spaces and Korean text survive in the
            // query. Longitude goes in the x-style parameters and latitude in the y-style ones.
            val uriStr = when (navApp) {
                DefaultNavApp.KAKAO ->
                    "kakaonavi://navigate?name=${URLEncoder.encode(target.name, "UTF-8")}" +
                        "&x=${target.lon}&y=${target.lat}&coord_type=wgs84"
                DefaultNavApp.NAVER ->
                    "nmap://navigation?dlat=${target.lat}&dlng=${target.lon}" +
                        "&dname=${URLEncoder.encode(target.name, "UTF-8")}&appname=com.example.navclient"
                DefaultNavApp.TMAP ->
                    "tmap://route?goalname=${URLEncoder.encode(target.name, "UTF-8")}" +
                        "&goalx=${target.lon}&goaly=${target.lat}"
                else -> ""
            }
            // Evaluates to false whenever startActivity throws, for example when no installed app
            // handles the URI. Control then falls through to the TeslaNavSender path.
            val opened = runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            }.getOrDefault(false)
            if (opened) {
                val res = TeslaNavSender.SendResult(
                    true,
                    navApp.name,
                    "${navApp.label}로 [${target.name}] 길안내를 시작합니다.",
                )
                _uiState.value = _uiState.value.copy(navSendResultMessage = res.message)
                return res
            }
        }

        // Reached when TESLA is the default or the external launch failed. The profile is read at
        // call time for the vin and tessieApiKey.
        val profile = vehicleRepo.profile.value
        val res = TeslaNavSender.sendDestinationToTeslaNav(
            context,
            target.name,
            target.lat,
            target.lon,
            profile.vin,
            profile.tessieApiKey,
        )
        // Both delivery paths store their message in the UI state before returning the result to
        // the caller.
        _uiState.value = _uiState.value.copy(navSendResultMessage = res.message)
        return res
    }
}
