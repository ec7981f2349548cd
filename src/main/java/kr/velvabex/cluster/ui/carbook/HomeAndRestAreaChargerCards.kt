/*
 * Saves or clears the stored home charger by copying the current settings inside
 * settingsRepo.update, so all other settings fields stay unchanged.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import android.content.Context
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AltRoute
import androidx.compose.material.icons.rounded.Apartment
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.teslaTextFieldColors
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import org.json.JSONObject

private suspend fun saveHomeChargerSettings(
    container: AppContainer,
    name: String,
    addr: String,
    lat: Double,
    lon: Double,
) {
    // Both saving and clearing blank homeChargerStatId, so a home charger set through these
    // functions is never linked to a station id.
    container.settingsRepo.update { s ->
        s.copy(
            homeChargerName = name,
            homeChargerAddress = addr,
            homeChargerLat = lat,
            homeChargerLon = lon,
            homeChargerStatId = "",
        )
    }
}

/**
 * Clearing blanks the name and address and sets both coordinates to NaN rather than zero.
 */
private suspend fun clearHomeChargerSettings(container: AppContainer) {
    container.settingsRepo.update { s ->
        s.copy(
            homeChargerName = "",
            homeChargerAddress = "",
            homeChargerLat = Double.NaN,
            homeChargerLon = Double.NaN,
            homeChargerStatId = "",
        )
    }
}

/*
 * Shows live charger availability for the user's registered home apartment complex, and lets the
 * user register, change or remove that complex. The composable keeps the loaded status, loading
 * flag, error text, list expansion and dialog visibility in remembered state. A LaunchedEffect
 * keyed on the home-charger settings runs the fetch, and the refresh button runs the same fetch. A
 * successful fetch replaces the status with a UI copy of the repository result. The body shows
 * exactly one message or data block, chosen by a fixed order of checks. The setup dialog writes
 * through the settings repository, and the new settings, once passed back in, restart the effect.
 */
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
    val statusState = remember { mutableStateOf<ApartmentComplexStatus?>(null) }
    var status by statusState
    // Drives both the spinner inside the refresh button and that button's enabled state.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // Non-null hides the data block entirely, even when an older status is still held.
    val errorMsgState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorMsgState
    
    // Not reset by refreshes, so the station list stays open across reloads.
    var expanded by remember { mutableStateOf(false) }
    var showSetupDialog by remember { mutableStateOf(false) }

    // Loads the live charger status of the registered complex in the card's scope.
    fun fetchComplexStatus() =
        fetchComplexStatus(settings, hasRegistered, scope, loadingState, errorMsgState, container, statusState)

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
            hasExisting = hasRegistered,
            onDismiss = { showSetupDialog = false },
            onSelect = { selectedName, selectedAddress, selectedLat, selectedLon ->
                if (selectedLat == null || selectedLon == null) return@HomeApartmentSetupDialog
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
                        if (e is CancellationException) throw e
                        android.widget.Toast.makeText(context, "등록에 실패했습니다: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onClear = {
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

/*
 * Helpers for the home charger card: they load an apartment complex's charger status into Compose
 * state, register or clear the home charger in saved settings, and draw a small rounded label
 * pill. The status fetch reads the saved coordinates, name and zscode from settings, and may write
 * a server-supplied zscode back. Registering always blanks the zscode so a later fetch can fill
 * it. Register and reset both close the setup dialog at once and persist through the given scope.
 */
private val complexStatusJobs = java.util.WeakHashMap<MutableState<ApartmentComplexStatus?>, Job>()

private fun fetchComplexStatus(settings: AppSettings,
    hasRegistered: Boolean,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    container: AppContainer,
    status: MutableState<ApartmentComplexStatus?>,
) {
    val baseUrl = settings.activeBaseUrl?.trimEnd('/') ?: return
    // An unregistered home charger means nothing to query, so the loading and error states stay as
    // they were.
    if (!hasRegistered) return
    complexStatusJobs[status]?.cancel()
    complexStatusJobs[status] = scope.launch {
        loading.value = true
        errorMsg.value = null
        // Any exception other than cancellation thrown by the load is caught here and becomes
        // errorMsg, instead of escaping the coroutine.
        runCatching {
            loadApartmentComplexStatus(
                baseUrl,
                settings.homeChargerLat, settings.homeChargerLon,
                settings.homeChargerName, settings.homeChargerZscode,
            )
        }.onSuccess { st ->
            status.value = st
            // 서버가 돌려준 5자리 zscode 가 설정값과 다르면 settings 에 저장
            if (st.zscode.length == 5 && settings.homeChargerZscode != st.zscode) {
                container.settingsRepo.update {
                    it.copy(homeChargerZscode = st.zscode)
                }
            }
        }.onFailure { e ->
            if (e is CancellationException) throw e
            errorMsg.value = "빈자리 조회 실패 (${e.message})"
        }
        // This runs after both the success and the failure branch, so loading is cleared once the
        // load returns either way.
        loading.value = false
    }
}

private fun registerHomeCharger(scope: CoroutineScope,
    context: Context,
    showSetupDialog: MutableState<Boolean>,
    container: AppContainer,
    name: String,
    addr: String,
    lat: Double,
    lon: Double,
) {
    // The dialog closes synchronously, before the launched settings write has finished.
    showSetupDialog.value = false
    scope.launch {
        container.settingsRepo.update {
            it.copy(
                homeChargerName = name,
                homeChargerAddress = addr,
                homeChargerLat = lat,
                homeChargerLon = lon,
                homeChargerZscode = "",
                homeChargerRegistered = true,
            )
        }
    }
    // The toast appears immediately and does not wait for the settings update to complete.
    Toast.makeText(context, "우리집 충전기 등록: $name", Toast.LENGTH_SHORT).show()
}

private fun resetHomeCharger(scope: CoroutineScope,
    showSetupDialog: MutableState<Boolean>,
    container: AppContainer,
) {
    showSetupDialog.value = false
    scope.launch {
        container.settingsRepo.update {
            // Empty strings, 0.0 coordinates and registered = false together form the cleared
            // state.
            it.copy(
                homeChargerName = "",
                homeChargerAddress = "",
                homeChargerLat = 0.0,
                homeChargerLon = 0.0,
                homeChargerZscode = "",
                homeChargerRegistered = false,
            )
        }
    }
}

@Composable
private fun AptStatPill(
    label: String,
    fg: Color,
    bg: Color,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // maxLines = 1 keeps a long label from growing the pill to more than one line.
        Text(label, color = fg, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/*
 * Shows a modal dialog where the user picks a home location by geocoding a typed query against a
 * server, then passes the chosen place's title, address and coordinates to the caller. The query
 * text, in-progress flag, result list and error message are kept in remembered state inside the
 * composable. runSearch launches a coroutine that fills that state, and recomposition redraws the
 * list or messages. Choosing a row calls only onSelect and never onDismiss, while the clear button
 * calls onClear and then onDismiss. Without a base URL, a warning replaces the search row.
 */
@Composable
private fun HomeApartmentSetupDialog(
    baseUrl: String?,
    initialQuery: String,
    refLat: Double,
    refLon: Double,
    hasExisting: Boolean,
    onDismiss: () -> Unit,
    onSelect: (title: String, address: String, lat: Double?, lng: Double?) -> Unit,
    onClear: () -> Unit,
) {
    // The scope is tied to this composition, so a search still running when the dialog leaves the
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // remember has no key, so initialQuery seeds the field only on first composition; later
    // changes to the parameter do not reset what the user typed.
    val query = remember { mutableStateOf(initialQuery) }
    val searching = remember { mutableStateOf(false) }
    val hits = remember { mutableStateOf<List<GeocodePlaceHit>>(emptyList()) }
    val searchErr = remember { mutableStateOf<String?>(null) }
    // Searches only with a server address and a query of at least two characters.
    fun runSearch() = runSearch(baseUrl?.trimEnd('/') ?: "", scope, query, searching, searchErr, refLat, refLon, hits)
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp),
            shape = RoundedCornerShape(16.dp),
            color = TeslaOem.surface,
            tonalElevation = 6.dp,
        ) {
            Column(Modifier.padding(HomeRestCard.Tokens.CardPadding)) {
                Text(
                    "집 설정",
                    color = TeslaOem.text,
                    fontSize = HomeRestCard.Tokens.TitleSize,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(HomeRestCard.Tokens.TitleToMain))
                Text(
                    "관공서·학교 등 다른 장소와 구분하려면 집(투룸·빌라·오피스텔 등)만 검색 결과에서 선택해 주세요.",
                    color = TeslaOem.textDim,
                    fontSize = HomeRestCard.Tokens.BodySize,
                )
                Spacer(Modifier.height(HomeRestCard.Tokens.MainToPrimary))
                // With no base URL, the input row is omitted entirely, so runSearch can never be
                // reached and the early return in it is only a second guard.
                if (baseUrl == null) {
                    Text(
                        "서버 주소가 없으면 검색을 사용할 수 없습니다.",
                        color = TeslaOem.red,
                        fontSize = HomeRestCard.Tokens.BodySmallSize,
                    )
                    Spacer(Modifier.height(HomeRestCard.Tokens.PrimaryToSecondary))
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = query.value,
                            onValueChange = { query.value = it },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            label = { Text("주소 검색") },
                            textStyle = TextStyle(fontSize = HomeRestCard.Tokens.TitleSize),
                            colors = homeInitOutlinedFieldColors(),
                        )
                        Spacer(Modifier.width(10.dp))
                        // The enabled rule repeats runSearch's two-character check on the trimmed
                        // text, so " a " stays disabled while "ab" enables the button.
                        TextButton(
                            onClick = { runSearch() },
                            enabled = !searching.value && query.value.trim().length >= 2,
                        ) {
                            if (searching.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = TeslaOem.primary,
                                )
                            } else {
                                Text("검색", fontSize = HomeRestCard.Tokens.BodySize)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // The error text sits above the list, so it can appear together with old hits
                // after a failed search.
                if (searchErr.value != null) {
                    Text(
                        searchErr.value!!,
                        color = TeslaOem.red,
                        fontSize = HomeRestCard.Tokens.BodySmallSize,
                    )
                }
                when {
                    // The hint appears only when a search could run but none has produced rows or
                    // errors yet; in every other case the LazyColumn is used, and with no hits it
                    // simply draws nothing.
                    hits.value.isEmpty() && query.value.trim().length >= 2 && !searching.value && searchErr.value == null && baseUrl != null ->
                        Text(
                            "검색 버튼을 누르면 결과가 표시됩니다.",
                            color = TeslaOem.textDim,
                            fontSize = HomeRestCard.Tokens.BodySmallSize,
                        )
                    else -> LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // placeId is the item key, so every hit in one result list must have a
                        // distinct placeId, or LazyColumn rejects the duplicate key.
                        items(hits.value, key = { h -> h.placeId }) { h ->
                            val label = h.roadAddress.ifBlank { h.address }.ifBlank { h.name.ifBlank { h.placeId } }
                            // metaLine wins when present; otherwise category and distance are
                            // joined, so category "A" and distance "B" give "A · B", and a lone
                            // distance "B" gives just "B".
                            val sub = h.metaLine.ifBlank {
                                buildString {
                                    if (h.mainCategory.isNotBlank()) append(h.mainCategory)
                                    if (h.dist.isNotBlank()) {
                                        if (isNotEmpty()) append(" · ")
                                        append(h.dist)
                                    }
                                }
                            }
                            // clickable is applied before padding, so the padded area inside the
                            // border is part of the tap target.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .border(1.dp, TeslaOem.border, RoundedCornerShape(8.dp))
                                    .background(TeslaOem.background)
                                    .clickable {
                                        // The address falls back from the display label to the
                                        // name. With name "X" and label "Y", onSelect gets ("X",
                                        // "Y"); with a blank name, both arguments become "Y". lat
                                        // and lon pass through as they are, possibly null.
                                        val addr = label.trim().ifBlank { h.name.trim() }
                                        onSelect(
                                            h.name.trim().ifBlank { addr },
                                            if (addr.isNotBlank()) addr else h.name.trim(),
                                            h.lat,
                                            h.lon,
                                        )
                                    }
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The first line shows the name, or the label when the name is
                                // blank; the second line shows whichever of label or sub is
                                // informative.
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        h.name.ifBlank { label },
                                        color = TeslaOem.text,
                                        fontSize = HomeRestCard.Tokens.BodySize,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    // The label is compared untrimmed, so a name that differs only
                                    // by spaces still shows the label as a second line.
                                    if (label != h.name && label.isNotBlank()) {
                                        Text(
                                            label,
                                            color = TeslaOem.textDim,
                                            fontSize = HomeRestCard.Tokens.BodySmallSize,
                                        )
                                    } else if (sub.isNotBlank()) {
                                        Text(
                                            sub,
                                            color = TeslaOem.textDim,
                                            fontSize = HomeRestCard.Tokens.BodySmallSize,
                                        )
                                    }
                                }
                                Text(
                                    "선택",
                                    color = TeslaOem.primary,
                                    fontSize = HomeRestCard.Tokens.BodySmallSize,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The clear action is offered only when a home is already set, and it runs onClear
                // before onDismiss.
                if (hasExisting) {
                    TextButton(
                        onClick = { onClear(); onDismiss() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("집 설정 해제", color = TeslaOem.red)
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Closing only calls onDismiss, so any search results and typed text are
                    // discarded with the dialog's remembered state.
                    HomePrimaryOutlinedButton(onClick = onDismiss) { Text("닫기") }
                }
            }
        }
    }
}

/*
 * Draws the body of a dialog for registering a home apartment complex, reading and writing
 * MutableState holders passed in by the caller rather than keeping state of its own. Typing
 * updates query, and the search button hands the query, the reference coordinates and the
 * searching, searchErr and hits states to runSearch. The composable then redraws from whatever
 * those states hold. The user finishes in one of three ways: onSelect, from a result row or by
 * pinning the reference coordinates directly; onClear; or onDismiss.
 */
// Body of the apartment setup dialog: the search field, the search button,
// the result list and the action buttons. The state is owned by the dialog.
@Composable
private fun HomeApartmentSetupDialogContent(
    refLat: Double,
    refLon: Double,
    baseUrl: String,
    scope: CoroutineScope,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    searchErr: MutableState<String?>,
    hits: MutableState<List<GeocodePlaceHit>>,
    hasExisting: Boolean,
    onSelect: (name: String, address: String, lat: Double, lon: Double) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .border(width = 1.dp, color = TeslaOem.border, shape = RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "우리집 아파트 단지 등록",
            color = TeslaOem.textPrimary,
            fontSize = 15.5.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Every keystroke is written straight into the caller's query state, so the text
            // survives recomposition and is the same value the search and pin buttons read.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("아파트명 · 단지명 (예: ○○아파트)") },
                singleLine = true,
                colors = teslaTextFieldColors(),
            )
            // Enabled only when no search is running and the trimmed query has at least two
            // characters. For example, " a " trims to "a" (length 1), so the button stays
            // disabled. This also blocks a second search from starting while one is in flight.
            Button(
                enabled = !searching.value && query.value.trim().length >= 2,
                onClick = {
                    runSearch(baseUrl, scope, query, searching, searchErr, refLat, refLon, hits)
                },
                colors = ButtonDefaults.buttonColors(containerColor = TeslaOem.blue),
                shape = RoundedCornerShape(10.dp),
            ) {
                // The spinner replaces the search icon for as long as searching is true, which is
                // also exactly when the button is disabled.
                if (searching.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = androidx.compose.ui.graphics.Color.White,
                    )
                } else {
                    Icon(Icons.Rounded.Search, contentDescription = "검색", modifier = Modifier.size(18.dp))
                }
            }
        }

        // Registers the reference coordinates without a search. A blank query falls back to a
        // fixed label. The address is the coordinates formatted with Locale.US, so the decimal
        // separator is always a dot. For example, 37.56654 and 126.97797 become "37.5665,
        // 126.9780".
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            onClick = {
                val label = query.value.trim().ifBlank { "우리집 아파트 (현재 위치)" }
                val address = "%.4f, %.4f".format(Locale.US, refLat, refLon)
                onSelect(label, address, refLat, refLon)
            },
        ) {
            Text("해당 위치를 아파트 단지로 등록하기 (지금 차량 위치 고정)", fontWeight = FontWeight.Medium)
        }

        // The message line appears only while searchErr is non-null.
        searchErr.value?.let {
            Text(it, color = TeslaOem.textMuted, fontSize = 11.5.sp)
        }
        if (hits.value.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most the first five hits are shown. Any further entries in hits stay in state
                // but cannot be picked.
                for (hit in hits.value.take(5)) {
                    // clip comes before background so the fill is rounded. clickable comes before
                    // padding so the padded area is tappable too. A tap passes the hit's own name,
                    // address and coordinates to onSelect, not the query or the reference
                    // position.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(TeslaOem.surfaceAlt)
                            .clickable { onSelect(hit.name, hit.address, hit.lat, hit.lon) }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        Text(hit.name, color = TeslaOem.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A blank address leaves the row with only the name line.
                        if (hit.address.isNotBlank()) {
                            Text(hit.address, color = TeslaOem.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            // The unregister button appears only when the caller reports an existing registration.
            // Otherwise only the close button is shown.
            if (hasExisting) {
                TextButton(onClick = onClear) { Text("등록 해제") }
            }
            TextButton(onClick = onDismiss) { Text("닫기") }
        }
    }
}

/*
 * Shows a card of EV chargers at rest areas along the route from a reference position to the
 * navigation destination, and lets the driver add one as a waypoint. The destination's coordinates
 * and name come from live telemetry and the nav engine. A coroutine fetches the charger list from
 * the configured server whenever the server, the rounded positions or a refresh counter change.
 * The card hides itself when there is no destination, or when a fetch is not running and the list
 * is empty. Row buttons hand a charger to the nav engine as a waypoint override, and a banner
 * shows the active waypoint with a way to clear it.
 */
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
        }.onFailure {
            if (it is CancellationException) throw it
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

/*
 * Provides thin accessors over Compose state holders and two suspend loaders that query a backend
 * given by a base URL. Each loader switches to the IO dispatcher, sends a blocking GET with fixed
 * timeouts, rejects any status other than 200 by throwing, and parses the JSON body into plain
 * data objects, with missing fields replaced by defaults. The connection is always disconnected in
 * a finally block, so callers must catch exceptions but need no cleanup of their own.
 */
/**
 * Each helper only reads or assigns the holder's value, so a write goes through Compose snapshot
 * state and recomposes whatever reads that holder.
 */
private fun readLiveTelemetry(liveTelemetry: State<TeslaLiveTelemetry>): TeslaLiveTelemetry {
    return liveTelemetry.value
}

private fun readItems(items: MutableState<List<RouteRestAreaCharger>>): List<RouteRestAreaCharger> {
    return items.value
}

private fun writeItems(items: MutableState<List<RouteRestAreaCharger>>, list: List<RouteRestAreaCharger>) {
    items.value = list
}

private fun readLoading(loading: MutableState<Boolean>): Boolean {
    return loading.value
}

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readRefreshNonce(refreshNonce: MutableState<Int>): Int {
    return refreshNonce.value
}

private fun writeRefreshNonce(refreshNonce: MutableState<Int>, value: Int) {
    refreshNonce.value = value
}

private fun readActiveViaName(activeViaName: State<String>): String {
    return activeViaName.value
}

/**
 * Looks up charger status around a point within a fixed 300 m radius, filtered by complex name and
 * optionally by zscode.
 */
private suspend fun loadApartmentComplexStatus(
    baseUrl: String,
    lat: Double,
    lon: Double,
    name: String,
    zscode: String,
): ApartmentComplexStatus = withContext(Dispatchers.IO) {
    // The name is URL-encoded so spaces and non-ASCII text survive the query string; lat and lon
    // are inserted unencoded through Double.toString.
    val encName = java.net.URLEncoder.encode(name, "UTF-8")
    // The zscode filter is only sent when a full five-character code is known.
    val zsPart = if (zscode.length == 5) "&zscode=$zscode" else ""
    val url = "$baseUrl/api/v1/ev-chargers/complex-status?lat=$lat&lon=$lon&radiusM=300&name=$encName$zsPart"
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        // A connect or read timeout throws out of this suspend function rather than returning a
        // partial result.
        connectTimeout = 8000; readTimeout = 10000
    }
    try {
        // A non-200 response throws IllegalStateException carrying the code, and the finally block
        // still disconnects.
        if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(body)
        // A missing stations array yields an empty list, and non-object entries are skipped
        // instead of failing the whole parse.
        val arr = root.optJSONArray("stations")
        val list = mutableListOf<ApartmentStationItem>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Absent numeric fields default to 0, except maxOutputKw, which defaults to 7.
                list += ApartmentStationItem(
                    statId = o.optString("statId", ""),
                    name = o.optString("name", ""),
                    busiNm = o.optString("busiNm", ""),
                    location = o.optString("location", ""),
                    distanceM = o.optInt("distanceM", 0),
                    maxOutputKw = o.optInt("maxOutputKw", 7),
                    fastAvailable = o.optInt("fastAvailable", 0),
                    fastTotal = o.optInt("fastTotal", 0),
                    slowAvailable = o.optInt("slowAvailable", 0),
                    slowTotal = o.optInt("slowTotal", 0),
                    chargingCount = o.optInt("chargingCount", 0),
                )
            }
        }
        // Top-level name and zscode fall back to the caller's arguments when the response omits
        // them.
        ApartmentComplexStatus(
            name = root.optString("name", name),
            zscode = root.optString("zscode", zscode),
            totalChargers = root.optInt("totalChargers", 0),
            availableChargers = root.optInt("availableChargers", 0),
            chargingChargers = root.optInt("chargingChargers", 0),
            fastAvailable = root.optInt("fastAvailable", 0),
            fastTotal = root.optInt("fastTotal", 0),
            slowAvailable = root.optInt("slowAvailable", 0),
            slowTotal = root.optInt("slowTotal", 0),
            stations = list,
        )
    } finally { conn.disconnect() }
}

/**
 * Geocodes a free-text query, passing the reference point so the backend can rank hits near it.
 */
private suspend fun searchPlacesGeocode(
    baseUrl: String,
    query: String,
    refLat: Double,
    refLon: Double,
): List<GeocodePlaceHit> = withContext(Dispatchers.IO) {
    val enc = java.net.URLEncoder.encode(query, "UTF-8")
    val url = "$baseUrl/api/v1/nav/geocode?q=$enc&lat=$refLat&lon=$refLon"
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 6000
        readTimeout = 8000
    }
    try {
        if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(body)
        // A body without an items array returns an empty list rather than throwing.
        val arr = root.optJSONArray("items") ?: return@withContext emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // NaN marks a missing coordinate; for example an item with lat 37.5 but no lon is
                // dropped.
                val lat = o.optDouble("lat", Double.NaN)
                val lon = o.optDouble("lon", Double.NaN)
                if (lat.isNaN() || lon.isNaN()) continue
                add(
                    GeocodePlaceHit(
                        name = o.optString("name", query).ifBlank { query },
                        address = o.optString("address", o.optString("roadAddress", "")),
                        lat = lat,
                        lon = lon,
                        placeId = o.optString("placeId").ifBlank { "$lat,$lon" },
                        roadAddress = o.optString("roadAddress", ""),
                        metaLine = o.optString("metaLine", ""),
                        mainCategory = o.optString("mainCategory", ""),
                        dist = o.optString("dist", ""),
                    ),
                )
            }
        }
    } finally {
        conn.disconnect()
    }
}

/*
 * Fetches highway rest-area chargers along a route from an HTTP endpoint and turns the JSON reply
 * into RouteRestAreaCharger values. The suspend function runs its blocking network work on the IO
 * dispatcher and builds a GET query from the start and end coordinates. It returns an empty list
 * when the status is not 200 or the items array is absent.
 */
private suspend fun fetchRouteRestAreas(
    baseUrl: String,
    startLat: Double,
    startLon: Double,
    endLat: Double,
    endLon: Double,
): List<RouteRestAreaCharger> = withContext(Dispatchers.IO) {
    // The query always uses maxDetourKm=4 and limit=8. Coordinates go in through Double's string
    // form, so a latitude of 37.5 becomes "37.5".
    val urlStr = "$baseUrl/api/v1/ev-chargers/rest-areas-along-route" +
        "?startLat=$startLat&startLon=$startLon&endLat=$endLat&endLon=$endLon" +
        "&maxDetourKm=4&limit=8"
    val url = URL(urlStr)
    val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 6_000
        readTimeout = 8_000
    }
    try {
        // Reading responseCode sends the request. Connection and JSON errors are not caught here,
        // so they reach the caller.
        if (conn.responseCode != 200) return@withContext emptyList()
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val arr = JSONObject(body).optJSONArray("items") ?: return@withContext emptyList()
        val out = mutableListOf<RouteRestAreaCharger>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            val it = arr.optJSONObject(i) ?: continue
            val operatorsArr = it.optJSONArray("operators")
            val operators = mutableListOf<String>()
            if (operatorsArr != null) {
                for (j in 0 until operatorsArr.length()) {
                    val op = operatorsArr.optString(j)
                    // Blank operator names are dropped.
                    if (op.isNotBlank()) operators.add(op)
                }
            }
            out.add(
                RouteRestAreaCharger(
                    id = it.optString("id", ""),
                    name = it.optString("name", "고속도로 휴게소"),
                    addr = it.optString("addr", ""),
                    lat = it.optDouble("lat", 0.0),
                    lon = it.optDouble("lon", 0.0),
                    distanceFromStartKm = it.optDouble("distanceFromStartKm", 0.0),
                    detourKm = it.optDouble("detourKm", 0.0),
                    fastAvailable = it.optInt("fastAvailable", 0),
                    fastTotal = it.optInt("fastTotal", 0),
                    // -1 marks an unknown NACS availability
                    nacsAvailable = if (it.isNull("nacsAvailable")) -1 else it.optInt("nacsAvailable", -1),
                    nacsTotal = it.optInt("nacsTotal", 0),
                    hasSupercharger = it.optBoolean("hasSupercharger", false),
                    maxOutputKw = it.optInt("maxOutputKw", 50),
                    operators = operators,
                ),
            )
        }
        out
    } finally {
        // Runs on success, on early return and on exceptions alike.
        conn.disconnect()
    }
}

// Searches only with a server address and a query of at least two characters.
private fun runSearch(
    baseUrl: String,
    scope: CoroutineScope,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    searchErr: MutableState<String?>,
    refLat: Double,
    refLon: Double,
    hits: MutableState<List<GeocodePlaceHit>>,
) {
    val q = query.value.trim()
    val b = baseUrl.trimEnd('/').ifBlank { return }
    if (q.length < 2) return
    scope.launch {
        // Setting this before the call disables the search button, which is the only thing
        // stopping a second overlapping launch, since runSearch itself has no such guard.
        searching.value = true
        // Clears the previous message so a stale error does not stay visible during a new
        // search.
        searchErr.value = null
        runCatching {
            searchPlacesGeocode(b, q, refLat, refLon)
        }.onSuccess {
            // A success always replaces the whole list, so an empty result also wipes hits
            // left over from an earlier search.
            hits.value = it
            if (it.isEmpty()) {
                searchErr.value = "검색 결과가 없습니다. 아파트 단지명이나 도로명 주소를 입력해 보세요."
            }
        }.onFailure {
            // On failure, hits is left untouched, so results from the previous successful
            // search remain listed under the error.
            searchErr.value = "검색 실패 (${it.message})"
        }
        // This runs after either branch, so the spinner always turns back into the button
        // text.
        searching.value = false
    }
}
