/*
 * Shows a card of EV chargers at rest areas along the route from a reference position to the
 * navigation destination, and lets the driver add one as a waypoint. The destination's coordinates
 * and name come from live telemetry and the nav engine. A coroutine fetches the charger list from
 * the configured server whenever the server, the rounded positions or a refresh counter change.
 * The card hides itself when there is no destination, or when a fetch is not running and the list
 * is empty. Row buttons hand a charger to the nav engine as a waypoint override, and a banner
 * shows the active waypoint with a way to clear it.
 */
package kr.velvabex.cluster.ui.carbook

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AltRoute
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * refLat and refLon serve as the start of the rest-area query and as the current position passed
 * to the nav engine when a waypoint is applied or cleared.
 */
@Composable
fun RouteRestAreaChargersCard(
    container: AppContainer,
    settings: AppSettings,
    refLat: Double,
    refLon: Double
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val liveTelemetry by container.teslaLiveLink.telemetry.collectAsState()
    // Recomputed only when the telemetry destination or the reference position changes; otherwise
    // the resolved coordinates are reused across recompositions.
    val destCoords = remember(liveTelemetry.routeDestination, refLat, refLon) {
        container.tbtNavEngine.resolvedDestinationCoords()
    }
    // Uses the telemetry destination if it is non-blank, then the nav engine's target name, then
    // an empty string; later code treats blank as "no name".
    val destinationName = liveTelemetry.routeDestination?.takeIf { it.isNotBlank() }
        ?: container.tbtNavEngine.currentTargetDestinationName().orEmpty()
    // 목적지 좌표가 없으면 카드 자체를 렌더하지 않는다.
    if (destCoords == null) return

    // refreshNonce carries no data of its own; it is only an effect key, so incrementing it
    // restarts the fetch.
    val items = remember { mutableStateOf<List<RouteRestAreaCharger>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val refreshNonce = remember { mutableStateOf(0) }

    // Coordinates are scaled by 100 and truncated, so the fetch reruns only when a value crosses a
    // 0.01-degree step. For example, a refLat of 37.5612 gives 3756 and 37.5699 still gives 3756,
    // so there is no refetch, while 37.5701 gives 3757 and triggers one.
    LaunchedEffect(
        settings.activeBaseUrl,
        (refLat * 100).toInt(), (refLon * 100).toInt(),
        (destCoords.first * 100).toInt(), (destCoords.second * 100).toInt(),
        refreshNonce.value
    ) {
        // With no base URL the effect ends without touching loading or items, so the card stays
        // hidden. Trailing slashes are removed from the URL before it is passed on.
        val baseUrl = settings.activeBaseUrl?.trimEnd('/') ?: return@LaunchedEffect
        // The effect is registered before the hide check below, so on first composition it still
        // runs. Setting this flag recomposes the card with the spinner even though the list is
        // still empty.
        loading.value = true
        // A failed fetch leaves the previous list in place; only a success replaces it, even with
        // an empty list.
        runCatching {
            fetchRouteRestAreas(baseUrl, refLat, refLon, destCoords.first, destCoords.second)
        }.onSuccess { result ->
            items.value = result
        }
        // Reset after both success and failure, so the refresh button is enabled again.
        loading.value = false
    }
    // 로딩 중이 아닌데 목록이 비어 있으면 카드를 숨긴다.
    if (!loading.value && items.value.isEmpty()) return

    // Collected only after the early returns, so the waypoint state is observed only while the
    // card is visible.
    val activeViaName by container.tbtNavEngine.activeWaypointState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TeslaOem.surface)
            .border(1.dp, TeslaOem.blue.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.LocalGasStation, null, Modifier.size(18.dp), TeslaOem.blueText)
                Column {
                    // The title count reflects the current list, including a stale one kept after
                    // a failed refresh.
                    Text(
                        "경로상 휴게소 실시간 빈자리 (${items.value.size})",
                        fontSize = 13.5.sp, color = TeslaOem.textPrimary, fontWeight = FontWeight.Bold
                    )
                    Text(
                        if (destinationName.isNotBlank())
                            "목적지: $destinationName · 경유 추가 시 목적지 유지"
                        else "주행 순서대로 표시 · 경유 추가 시 목적지 유지",
                        fontSize = 10.5.sp, color = TeslaOem.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Disabled while loading, so taps cannot cancel and restart a fetch that is already
            // running.
            IconButton(
                onClick = { refreshNonce.value++ },
                modifier = Modifier.size(32.dp),
                enabled = !loading.value
            ) {
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(15.dp), color = TeslaOem.blue, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Rounded.Refresh, "새로고침", Modifier.size(17.dp), TeslaOem.blueText)
                }
            }
        }
        // The delegated state is copied into a local val so the null check smart-casts and the
        // banner text uses the same value.
        val waypointName = activeViaName
        if (!waypointName.isNullOrBlank()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(TeslaOem.blue.copy(alpha = 0.14f))
                    .padding(horizontal = 9.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Falls back to a generic destination label when no name was resolved.
                Text(
                    "경유 안내 중: $waypointName → ${destinationName.ifBlank { "목적지" }}",
                    color = TeslaOem.blueText,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "경유 해제",
                    color = ClusterColors.red,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clickable {
                            // Clears the waypoint using the current reference position; the toast
                            // is shown regardless of what the nav engine does.
                            container.tbtNavEngine.clearWaypoint(refLat, refLon)
                            Toast.makeText(context, "경유지를 해제하고 목적지 직행으로 복귀했습니다.", Toast.LENGTH_SHORT).show()
                        }
                        .padding(start = 8.dp)
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are drawn in the order the server returned them; the subtitle presents this as
            // driving order.
            items.value.forEach { charger ->
                val hasFast = charger.fastAvailable > 0
                // A negative nacsAvailable means availability is unknown, which counts as
                // available only if NACS chargers exist. For example, total 2 with available -1
                // gives true, and total 0 with available -1 gives false.
                val hasNacs = charger.nacsAvailable > 0 || (charger.nacsTotal > 0 && charger.nacsAvailable < 0)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(TeslaOem.surfaceAlt)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(
                                charger.name,
                                fontSize = 12.5.sp, color = TeslaOem.textPrimary, fontWeight = FontWeight.Bold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false)
                            )
                            // Rounds to whole kilometres with Locale.US so the digits are ASCII;
                            // for example, 12.6 renders as "+13km".
                            Text(
                                "+%.0fkm".format(Locale.US, charger.distanceFromStartKm),
                                fontSize = 11.sp, color = TeslaOem.textMuted, fontWeight = FontWeight.SemiBold
                            )
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            // The fast-charger pill appears only when such chargers exist. It is
                            // green when at least one is free and red otherwise, with the same
                            // colour at 15% alpha as its background.
                            if (charger.fastTotal > 0) {
                                AptStatPill(
                                    "급속 ${charger.fastAvailable}/${charger.fastTotal}",
                                    if (hasFast) ClusterColors.emerald else ClusterColors.red,
                                    (if (hasFast) ClusterColors.emerald else ClusterColors.red).copy(alpha = 0.15f)
                                )
                            }
                            if (charger.nacsTotal > 0) {
                                // Shows available/total when availability is known; otherwise it
                                // shows only the charger count.
                                AptStatPill(
                                    if (charger.nacsAvailable >= 0) "NACS ${charger.nacsAvailable}/${charger.nacsTotal}"
                                    else "NACS ${charger.nacsTotal}대",
                                    TeslaOem.blueText,
                                    TeslaOem.blue.copy(alpha = 0.18f)
                                )
                            }
                            Text(
                                "${charger.maxOutputKw}kW",
                                fontSize = 10.5.sp, color = TeslaOem.textSecondary, fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    // The button is blue when fast or NACS charging looks available and grey
                    // otherwise, but it stays clickable in both cases.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (hasFast || hasNacs) TeslaOem.blue else TeslaOem.border)
                            .clickable {
                                // Passes the charger's position, the destination name (null when
                                // blank), the destination coordinates and the current position.
                                // The Boolean result reports whether the original destination was
                                // kept behind the new waypoint.
                                val keptDestination = container.tbtNavEngine.applyWaypointOverride(
                                    charger.name,
                                    charger.lat,
                                    charger.lon,
                                    destinationName.ifBlank { null },
                                    destCoords.first,
                                    destCoords.second,
                                    refLat,
                                    refLon
                                )
                                // If the destination was kept, the toast confirms the added stop;
                                // otherwise it says guidance now goes straight to the charger.
                                Toast.makeText(
                                    context,
                                    if (keptDestination) "경유 추가: ${charger.name} → ${destinationName.ifBlank { "기존 목적지" }} 유지"
                                    else "${charger.name} 경로 안내 시작",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            .padding(horizontal = 9.dp, vertical = 6.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            Icon(Icons.Rounded.AltRoute, null, Modifier.size(13.dp), Color.White)
                            Text("경유 추가", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
