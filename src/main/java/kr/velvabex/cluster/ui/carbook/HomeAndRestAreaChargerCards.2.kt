/*
 * Shows live charger availability for the user's registered home apartment complex, and lets the
 * user register, change or remove that complex. The composable keeps the loaded status, loading
 * flag, error text, list expansion and dialog visibility in remembered state. A LaunchedEffect
 * keyed on the home-charger settings runs the fetch, and the refresh button runs the same fetch. A
 * successful fetch replaces the status with a UI copy of the repository result. The body shows
 * exactly one message or data block, chosen by a fixed order of checks. The setup dialog writes
 * through the settings repository, and the new settings, once passed back in, restart the effect.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apartment
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaOem

// Card for the home apartment complex: live charger availability of the registered complex,
// a manual refresh, an expandable per-station list and the setup dialog.
@Composable
fun HomeApartmentChargerCard(
    container: AppContainer,
    settings: AppSettings,
    refLat: Double,
    refLon: Double,
) {
    // Captured here so the dialog callbacks can show Toasts, since those callbacks run outside
    // composition.
    val context = LocalContext.current
    // Coroutines from this scope are tied to the card's composition and are cancelled when the
    // card leaves it.
    val scope = rememberCoroutineScope()
    // Recomputed from settings on every recomposition. A blank name or a NaN coordinate counts as
    // unregistered, which is exactly what the unregister action writes.
    val hasRegistered = settings.homeChargerName.isNotBlank() &&
            !settings.homeChargerLat.isNaN() &&
            !settings.homeChargerLon.isNaN()

    // Null means nothing has loaded yet or the complex was unregistered. Only a successful fetch
    // overwrites it, so a failed refresh keeps the last good value in memory.
    var status by remember { mutableStateOf<ApartmentComplexStatus?>(null) }
    // Drives both the spinner inside the refresh button and that button's enabled state.
    var loading by remember { mutableStateOf(false) }
    // Non-null hides the data block entirely, even when an older status is still held.
    var errorMsg by remember { mutableStateOf<String?>(null) }
    
    // Not reset by refreshes, so the station list stays open across reloads.
    var expanded by remember { mutableStateOf(false) }
    var showSetupDialog by remember { mutableStateOf(false) }

    // Loads the live charger status of the registered complex in the card's scope.
    fun fetchComplexStatus() {
        // With no registered complex there is nothing to query, so both the effect and any stray
        // call do nothing.
        if (!hasRegistered) return
        // Runs in the card's scope rather than the caller's, so the effect only starts the request
        // and does not own it.
        scope.launch {
            // Set before the request so the button turns into a spinner, and so the first-load
            // message can show when no status exists yet.
            loading = true
            // Clears the previous error so the prior status, if any, becomes visible again during
            // the reload.
            errorMsg = null
            try {
                // Reads the settings as they are when the coroutine runs, not as they were when it
                // was scheduled.
                val result = fetchApartmentComplexStatus(
                    repo = container.chargingRepository,
                    baseUrl = settings.activeBaseUrl,
                    homeName = settings.homeChargerName,
                    homeLat = settings.homeChargerLat,
                    homeLon = settings.homeChargerLon,
                )
                // Copies each station field by field into the UI model; the repository's statNm
                // becomes the item's name.
                val mapStations = result.stations.map {
                    ApartmentStationItem(
                        busiId = it.busiId,
                        busiNm = it.busiNm,
                        name = it.statNm,
                        location = it.location,
                        fastAvailable = it.fastAvailable,
                        fastTotal = it.fastTotal,
                        slowAvailable = it.slowAvailable,
                        slowTotal = it.slowTotal,
                        chargingCount = it.chargingCount,
                        maxKw = it.maxKw,
                    )
                }
                // The whole status is replaced at once, so the body never mixes old totals with
                // new stations.
                status = ApartmentComplexStatus(
                    name = result.name,
                    address = result.address,
                    summary = result.summary,
                    fastAvailable = result.fastAvailable,
                    fastTotal = result.fastTotal,
                    slowAvailable = result.slowAvailable,
                    slowTotal = result.slowTotal,
                    availableChargers = result.availableChargers,
                    totalChargers = result.totalChargers,
                    stations = mapStations,
                )
            } catch (e: Throwable) {
                // The thrown message is shown as is, and the fixed Korean fallback covers
                // exceptions whose message is null.
                errorMsg = e.message ?: "단지 충전기 정보를 불러오지 못했습니다."
            } finally {
                // Runs on success and failure alike, so the refresh button always becomes usable
                // again.
                loading = false
            }
        }
    }

    // Any change to the base URL, name or coordinates restarts the effect. For example, saving a
    // new complex changes the name and coordinates and triggers a fresh load.
    LaunchedEffect(settings.activeBaseUrl, settings.homeChargerName, settings.homeChargerLat, settings.homeChargerLon) {
        if (hasRegistered) {
            fetchComplexStatus()
        } else {
            // Clears data left over from a complex that has just been unregistered.
            status = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TeslaOem.surface)
            .border(1.dp, TeslaOem.border, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the title all the width the buttons leave, so a long complex name
            // is cut with an ellipsis instead of pushing the buttons off the card.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Apartment,
                    contentDescription = null,
                    tint = ClusterColors.emerald,
                    modifier = Modifier.size(18.dp),
                )
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        text = if (hasRegistered) "우리집 · ${settings.homeChargerName}" else "우리집 아파트 충전기",
                        color = TeslaOem.textPrimary,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The address line appears only for a registered complex with a non-blank
                    // saved address.
                    if (hasRegistered && settings.homeChargerAddress.isNotBlank()) {
                        Text(
                            text = settings.homeChargerAddress,
                            color = TeslaOem.textMuted,
                            fontSize = 10.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Refresh is offered only when there is a complex to query.
                if (hasRegistered) {
                    IconButton(
                        onClick = { fetchComplexStatus() },
                        modifier = Modifier.size(32.dp),
                        enabled = !loading,
                    ) {
                        // While loading, the spinner replaces the icon inside the same disabled
                        // button.
                        if (loading) {
                            CircularProgressIndicator(
                                color = ClusterColors.emerald,
                                modifier = Modifier.size(15.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Rounded.Refresh,
                                contentDescription = "빈자리 새로고침",
                                tint = TeslaOem.blueText,
                                modifier = Modifier.size(17.dp),
                            )
                        }
                    }
                }

                // The same button opens the dialog for both a first registration and a change;
                // only its label differs.
                TextButton(onClick = { showSetupDialog = true }) {
                    Text(
                        text = if (hasRegistered) "변경" else "단지 등록",
                        color = TeslaOem.blueText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Order matters: unregistered hint, then error, then the first-load message, then the
        // empty result, then data. During a refresh with data already shown, the old data stays
        // visible and only the button shows progress.
        if (!hasRegistered) {
            Text(
                text = "아파트를 한 번 등록해 두면 퇴근 전 1탭으로 단지 내 완속·급속 실시간 빈자리를 바로 확인합니다.",
                color = TeslaOem.textSecondary,
                fontSize = 11.5.sp,
                lineHeight = 16.sp,
            )
        } else if (errorMsg != null) {
            // The branch condition has just tested errorMsg for null, so the assertion reads a
            // value already checked.
            Text(text = errorMsg!!, color = ClusterColors.red, fontSize = 11.5.sp)
        } else if (status == null && loading) {
            Text(text = "우리집 단지 실시간 충전기 현황을 불러오는 중...", color = TeslaOem.textMuted, fontSize = 11.5.sp)
        } else if (status != null && status!!.totalChargers == 0) {
            // A loaded status with zero chargers means the search found none near the saved point,
            // so the user is asked to place the complex again.
            Text(
                text = "반경 300m 내 공공데이터 연동 아파트 충전기가 검색되지 않았습니다. 단지 위치를 다시 지정해 보세요.",
                color = TeslaOem.textMuted,
                fontSize = 11.5.sp,
                lineHeight = 16.sp,
            )
        } else if (status != null) {
            // Reads the state once so every line below uses the same snapshot.
            val s = status!!
            // Any free charger colours the summary pill green. For example 0/4 is red and 1/4 is
            // green.
            val isFree = s.availableChargers > 0

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AptStatPill(
                    label = "빈자리 ${s.availableChargers}/${s.totalChargers}대",
                    fg = if (isFree) ClusterColors.emerald else ClusterColors.red,
                    bg = if (isFree) ClusterColors.emerald.copy(alpha = 0.16f) else ClusterColors.red.copy(alpha = 0.16f),
                )
                // Pills appear only for charger types the complex has. A complex with 3 slow and 0
                // fast chargers shows the slow pill but no fast pill.
                if (s.slowTotal > 0) {
                    AptStatPill(
                        label = "완속 ${s.slowAvailable}/${s.slowTotal}",
                        fg = TeslaOem.textPrimary,
                        bg = TeslaOem.surfaceAlt,
                    )
                }
                if (s.fastTotal > 0) {
                    AptStatPill(
                        label = "급속 ${s.fastAvailable}/${s.fastTotal}",
                        fg = TeslaOem.blueText,
                        bg = TeslaOem.blue.copy(alpha = 0.16f),
                    )
                }

                // Pushes the expand toggle to the right end of the row.
                Spacer(Modifier.weight(1f))

                // The label counts every station, while the list below shows at most six.
                if (s.stations.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { expanded = !expanded }
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = if (expanded) "접기" else "상세 ${s.stations.size}",
                            color = TeslaOem.textSecondary,
                            fontSize = 11.sp,
                        )
                        Icon(
                            imageVector = if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                            contentDescription = null,
                            tint = TeslaOem.textSecondary,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }

            // The expanded flag can outlive a station list that later becomes empty; this check
            // hides the divider and list in that case.
            if (expanded && s.stations.isNotEmpty()) {
                HorizontalDivider(color = TeslaOem.border)
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // With 9 stations, only the first 6 are listed, while the toggle still reads
                    // 상세 9.
                    val list = s.stations.take(6)
                    list.forEach { item ->
                        val stAvail = item.fastAvailable + item.slowAvailable
                        // Per-station totals add fast and slow chargers. Fast 1/2 plus slow 0/3
                        // gives 1/5, shown in green.
                        val stTotal = item.fastTotal + item.slowTotal
                        val ok = stAvail > 0

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(TeslaOem.surfaceAlt)
                                .padding(horizontal = 9.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                            ) {
                                // Prefers the operator name and falls back to the station name
                                // when it is blank; the location is appended after " · " only when
                                // present.
                                Text(
                                    text = "${item.busiNm.ifBlank { item.name }}${if (item.location.isBlank()) "" else " · ${item.location}"}",
                                    color = TeslaOem.textPrimary,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Slow 1/2 with no fast chargers and 1 charging gives "완속 1/2 ·
                                // 충전중 1". The separator between slow and fast appears only when
                                // both exist, and the string is empty when all counts are zero.
                                val details = buildString {
                                    if (item.slowTotal > 0) append("완속 ${item.slowAvailable}/${item.slowTotal}")
                                    if (item.slowTotal > 0 && item.fastTotal > 0) append(" · ")
                                    if (item.fastTotal > 0) append("급속 ${item.fastAvailable}/${item.fastTotal}")
                                    if (item.chargingCount > 0) append(" · 충전중 ${item.chargingCount}")
                                }
                                Text(
                                    text = details,
                                    color = TeslaOem.textMuted,
                                    fontSize = 10.5.sp,
                                )
                            }
                            // Right-aligned station total, green when at least one charger there
                            // is free.
                            Text(
                                text = "$stAvail/$stTotal",
                                color = if (ok) ClusterColors.emerald else ClusterColors.red,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog starts searching from the current complex name and uses the caller's reference
    // coordinates.
    if (showSetupDialog) {
        HomeApartmentSetupDialog(
            baseUrl = settings.activeBaseUrl,
            initialQuery = settings.homeChargerName,
            refLat = refLat,
            refLon = refLon,
            hasRegistered = hasRegistered,
            onDismiss = { showSetupDialog = false },
            onSaved = { selectedName, selectedAddress, selectedLat, selectedLon ->
                scope.launch {
                    try {
                        // The success Toast and dialog close happen only after the update returns.
                        // On failure the dialog stays open and a Toast shows the error.
                        container.settingsRepo.updateHomeCharger(
                            name = selectedName,
                            lat = selectedLat,
                            lon = selectedLon,
                            address = selectedAddress,
                        )
                        android.widget.Toast.makeText(context, "'$selectedName' 단지가 등록되었습니다.", android.widget.Toast.LENGTH_SHORT).show()
                        showSetupDialog = false
                    } catch (e: Throwable) {
                        android.widget.Toast.makeText(context, "등록에 실패했습니다: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onUnregister = {
                scope.launch {
                    // Writes the blank name and NaN coordinates that hasRegistered treats as
                    // unregistered, then closes the dialog once the write has finished.
                    container.settingsRepo.updateHomeCharger(
                        name = "",
                        lat = Double.NaN,
                        lon = Double.NaN,
                        address = "",
                    )
                    showSetupDialog = false
                }
            },
        )
    }
}
