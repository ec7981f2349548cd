/*
 * Renders a dialog for adding or editing a saved place. The user picks a type, then sets a
 * location either by searching through the injected suspend `onSearch` or by taking the current
 * GPS fix, names the place and chooses a recognition radius. All form state lives in Compose
 * `remember` slots. Search results feed a candidate list; tapping a candidate copies its
 * coordinates, address and sometimes its name into the form and closes the list. Saving checks
 * that coordinates and a non-blank name are present, then hands a `SavedPlace` to `onSave`.
 * Deleting is offered only in edit mode and goes through `onDelete`.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kr.velvabex.cluster.automation.PlaceSearchCandidate
import kr.velvabex.cluster.automation.SavedPlaceType
import kr.velvabex.cluster.location.GeoMath
import kr.velvabex.cluster.ui.theme.TeslaOem
import java.util.Locale
import java.util.UUID

/**
 * Passing null for `editing` puts the dialog in add mode; otherwise its fields seed the form.
 * `currentLat` and `currentLon` must both be non-null before the distance labels and the "현재 GPS"
 * button appear, and `onSearch` reports failures as a failed `Result` rather than by throwing.
 */
@Composable
internal fun SavedPlaceDialog(
    editing: SavedPlace?,
    currentLat: Double?,
    currentLon: Double?,
    onSearch: suspend (String) -> Result<List<PlaceSearchCandidate>>,
    onSave: (SavedPlace) -> Unit,
    onDismiss: () -> Unit,
    onDelete: (SavedPlace) -> Unit,
) {
    // The form fields are keyed on `editing`, so opening the dialog for a different place resets
    // them to that place's values; the search state further down has no key and survives such a
    // switch.
    var placeName by remember(editing) { mutableStateOf(editing?.name.orEmpty()) }
    var selectedLat by remember(editing) { mutableStateOf(editing?.lat) }
    var selectedLon by remember(editing) { mutableStateOf(editing?.lon) }
    // New places start at a 200 m radius, which is one of the preset chips, so a chip is
    // highlighted from the start.
    var radiusM by remember(editing) { mutableStateOf(editing?.radiusM ?: 200) }
    var address by remember(editing) { mutableStateOf(editing?.address.orEmpty()) }
    var placeType by remember(editing) { mutableStateOf(editing?.type ?: SavedPlaceType.OTHER) }
    // In edit mode this starts as true, so picking a type or a search result never overwrites an
    // existing place's name; in add mode the name follows those picks until the user types in the
    // name field.
    var nameEditedByUser by remember(editing) { mutableStateOf(editing != null) }
    var searchQuery by remember(editing) { mutableStateOf("") }
    // `searching` drives both the button label and its enabled state, and `results` holds the
    // candidates from the latest successful search until one is picked or GPS is used.
    var searching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf(listOf<PlaceSearchCandidate>()) }
    // 한 번이라도 검색을 실행한 상태인가 — 결과가 0건일 때 안내를 띄우기 위함(처음에는 안 띄움).
    var hasSearched by remember { mutableStateOf(false) }
    // 검색용 단일 코루틴 job — 새 검색은 이전 job을 취소한다.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Clears focus to dismiss the keyboard, then cancels any search still running so that a new
    // query replaces it. Both the search button and the keyboard's search action call this.
    fun runSearch() {
        focusManager.clearFocus()
        searchJob?.cancel()
        searchJob = scope.launch {
            searching = true
            searchError = null
            // On success the returned list replaces `results` and `hasSearched` is set. An empty
            // list also sets a short error text, so the red line rather than the grey hint shows
            // first. On failure the previous `results` are kept and only the error text changes,
            // using the exception message or a fallback.
            onSearch(searchQuery).fold(
                onSuccess = {
                    results = it
                    hasSearched = true
                    searchError = if (it.isEmpty()) "검색 결과가 없어요." else null
                },
                onFailure = { searchError = it.message ?: "검색 실패" },
            )
            // Runs after either fold branch, which resets the button from "검색중" back to "검색".
            searching = false
        }
    }
    // `onConfirm` returns without calling `onSave` when either coordinate is null or the trimmed
    // name is empty. Otherwise it starts from `editing`, or from a new `SavedPlace` with a random
    // UUID, and applies the same `copy`, so the id and any fields not listed are the only things
    // carried over from the original. A blank address is stored as null. For example, a name of "
    // 집 " is saved as "집".
    SCAConfirmDialog(
        title = if (editing == null) "장소 추가" else "장소 편집",
        accentColor = TeslaOem.blue,
        confirmLabel = "저장",
        onConfirm = {
            val lat = selectedLat ?: return@SCAConfirmDialog
            val lon = selectedLon ?: return@SCAConfirmDialog
            val n = placeName.trim()
            if (n.isEmpty()) return@SCAConfirmDialog
            onSave(
                (
                    editing ?: SavedPlace(
                        id = UUID.randomUUID().toString(),
                        name = n,
                        type = placeType,
                        lat = lat,
                        lon = lon,
                        radiusM = radiusM,
                        address = address.takeIf { it.isNotBlank() },
                    )
                    ).copy(
                    name = n,
                    type = placeType,
                    lat = lat,
                    lon = lon,
                    radiusM = radiusM,
                    address = address.takeIf { it.isNotBlank() },
                ),
            )
        },
        onDismiss = onDismiss,
        secondaryLabel = if (editing != null) "삭제" else null,
        onSecondary = if (editing != null) {
            { onDelete(editing) }
        } else {
            // In add mode no secondary label or action is passed, so there is nothing to delete
            // yet.
            null
        },
        content = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "구분",
                    color = TeslaOem.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Draws one chip per `SavedPlaceType` entry in declaration order. The selected
                    // chip gets the blue tint and border.
                    SavedPlaceType.entries.forEach { t ->
                        val sel = placeType == t
                        Box(
                            modifier = Modifier
                                .clip(TeslaOem.buttonShape)
                                .background(if (sel) TeslaOem.blue.copy(alpha = 0.22f) else TeslaOem.track)
                                .border(1.dp, if (sel) TeslaOem.blue else TeslaOem.border, TeslaOem.buttonShape)
                                .clickable {
                                    placeType = t
                                    // When the user has not typed a name, switching type swaps the
                                    // name to that type's default. For example, changing from one
                                    // type to another replaces the first type's default with the
                                    // second's.
                                    if (!nameEditedByUser) {
                                        placeName = t.defaultName
                                    }
                                }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text("${t.icon} ${t.label}", color = TeslaOem.textPrimary, fontSize = 12.sp)
                        }
                    }
                }
                // ── 주소/상호명 검색 ──
                Text(
                    "위치 검색 (상호명 · 도로명 주소)",
                    color = TeslaOem.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The query is cut to 50 characters, and any edit clears the current error
                    // text. Once an empty search has run, `hasSearched` is still true and
                    // `results` is empty, so clearing the error here reveals the longer grey hint
                    // below instead.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it.take(50); searchError = null },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("상호명 또는 주소") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { runSearch() }),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TeslaOem.textPrimary,
                            unfocusedTextColor = TeslaOem.textPrimary,
                            focusedBorderColor = TeslaOem.blue,
                            unfocusedBorderColor = TeslaOem.border,
                        ),
                    )
                    // The tap target is disabled while a search is running. The keyboard search
                    // action above has no such check and relies on `runSearch` cancelling the
                    // earlier job.
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(TeslaOem.buttonShape)
                            .background(TeslaOem.blue.copy(alpha = 0.22f))
                            .border(1.dp, TeslaOem.blue, TeslaOem.buttonShape)
                            .clickable(enabled = !searching) { runSearch() }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (searching) "검색중" else "검색",
                            color = TeslaOem.textPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // The error text takes priority over the grey hint. The hint appears only after a
                // search has run, none is in progress, no error text is set and the list is empty.
                if (searchError != null) {
                    Text(
                        searchError!!,
                        color = TeslaOem.red,
                        fontSize = 11.5.sp,
                    )
                } else if (hasSearched && !searching && results.isEmpty()) {
                    // 검색했는데 결과가 0건이면 다른 검색어를 안내한다.
                    Text(
                        "검색 결과가 없어요. 다른 키워드나 도로명 주소를 입력해 보세요.",
                        color = TeslaOem.textMuted,
                        fontSize = 11.5.sp,
                    )
                }
                if (results.isNotEmpty()) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each candidate gets its own row; the distance is computed only when both
                        // current coordinates are known.
                        results.forEach { c ->
                            // 현재 좌표가 있을 때만 후보까지의 거리(km/m)를 표시한다.
                            val distanceText = if (currentLat != null && currentLon != null) {
                                val m = GeoMath.distanceM(currentLat, currentLon, c.lat, c.lon)
                                // Distances of 1000 m or more show in kilometres with one decimal,
                                // so 1234 m becomes "1.2km". Shorter ones are truncated to whole
                                // metres, so 850.7 becomes "850m". `Locale.US` keeps the dot as
                                // the decimal separator.
                                if (m >= 1000) "%.1fkm".format(Locale.US, m / 1000.0) else "${m.toInt()}m"
                            } else {
                                null
                            }
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(TeslaOem.buttonShape)
                                    .background(TeslaOem.track)
                                    .border(1.dp, TeslaOem.border, TeslaOem.buttonShape)
                                    .clickable {
                                        // Picking a candidate sets the coordinates and replaces
                                        // the address, even with a blank one. The name changes
                                        // only if the user has not edited it, falling back to the
                                        // current type's default when the candidate's name is
                                        // blank.
                                        focusManager.clearFocus()
                                        selectedLat = c.lat
                                        selectedLon = c.lon
                                        address = c.address
                                        if (!nameEditedByUser) {
                                            placeName = c.name.ifBlank { placeType.defaultName }
                                        }
                                        // 선택 후 검색 결과를 닫는다.
                                        results = emptyList()
                                        // Resetting `hasSearched` along with emptying `results`
                                        // keeps the "no results" hint from appearing once the list
                                        // closes after a pick.
                                        hasSearched = false
                                    }
                                    .padding(horizontal = 10.dp, vertical = 7.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        c.name,
                                        modifier = Modifier.weight(1f),
                                        color = TeslaOem.textPrimary,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                    if (distanceText != null) {
                                        Text(
                                            distanceText,
                                            modifier = Modifier.padding(start = 6.dp),
                                            color = TeslaOem.blue,
                                            fontSize = 11.sp,
                                        )
                                    }
                                }
                                // 주소·카테고리는 부차 정보 — 빈 값은 생략하고, 둘 다 비면 줄 자체를 안 둔다.
                                val meta = listOfNotNull(
                                    c.address.takeIf { it.isNotBlank() },
                                    c.category.takeIf { it.isNotBlank() },
                                ).joinToString(" · ")
                                // Address and category are each dropped when blank and joined with
                                // " · ". For example, an address "A" with an empty category gives
                                // just "A", and two blanks give an empty string, which suppresses
                                // the line.
                                if (meta.isNotBlank()) {
                                    Text(
                                        meta,
                                        color = TeslaOem.textMuted,
                                        fontSize = 11.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both coordinates must be set for the location summary to show. The address
                    // line falls back to a generic label when blank, and the coordinates are
                    // printed to five decimals with a dot separator.
                    if (selectedLat != null && selectedLon != null) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                "📍 " + address.ifBlank { "위치 지정됨" },
                                color = TeslaOem.textPrimary,
                                fontSize = 11.5.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                            // 좌표를 소수 5자리로 표시한다.
                            Text(
                                String.format(
                                    Locale.US,
                                    "%.5f, %.5f",
                                    selectedLat,
                                    selectedLon,
                                ),
                                color = TeslaOem.textMuted,
                                fontSize = 10.5.sp,
                            )
                        }
                    } else {
                        // Without a location this prompt takes the row's weight, so a GPS button
                        // that is present still sits at the right edge.
                        Text(
                            "위치를 검색하거나 '현재 GPS'를 눌러 지정해 주세요.",
                            Modifier.weight(1f),
                            color = TeslaOem.textMuted,
                            fontSize = 11.5.sp,
                        )
                    }
                    // The button is hidden unless a current fix exists. Using it sets the address
                    // to a fixed "현재 위치" label, closes any candidate list and resets
                    // `hasSearched`, just as picking a candidate does.
                    if (currentLat != null && currentLon != null) {
                        TextButton(
                            onClick = {
                                selectedLat = currentLat
                                selectedLon = currentLon
                                address = "현재 위치"
                                results = emptyList()
                                hasSearched = false
                            },
                        ) { Text("현재 GPS") }
                    }
                }
                // Names are cut to 30 characters. Any change, even deleting the text, marks the
                // name as user-edited for the rest of this dialog's life, so type and search picks
                // stop replacing it.
                OutlinedTextField(
                    value = placeName,
                    onValueChange = { placeName = it.take(30); nameEditedByUser = true },
                    label = { Text("장소 이름") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedBorderColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.border,
                    ),
                )
                // The label always shows the actual `radiusM`. This matters when an edited place
                // has a radius outside the presets, because then no chip is highlighted.
                Text(
                    "인식 반경: ${radiusM}m (대단지 지하주차장은 300~400m 권장)",
                    color = TeslaOem.textSecondary,
                    fontSize = 11.5.sp,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping a preset sets the radius to exactly that value. An edited place
                    // whose stored radius is not one of 150, 200, 300 or 400 keeps that value
                    // unless a chip is tapped.
                    listOf(150, 200, 300, 400).forEach { r ->
                        Box(
                            modifier = Modifier
                                .clip(TeslaOem.buttonShape)
                                .background(if (radiusM == r) TeslaOem.blue.copy(alpha = 0.22f) else TeslaOem.track)
                                .border(1.dp, if (radiusM == r) TeslaOem.blue else TeslaOem.border, TeslaOem.buttonShape)
                                .clickable { radiusM = r }
                                .padding(horizontal = 9.dp, vertical = 5.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text("${r}m", color = TeslaOem.textPrimary, fontSize = 11.5.sp)
                        }
                    }
                }
            }
        },
    )
}
