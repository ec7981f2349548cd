/*
 * Runs a dialog that adds or edits a saved place, with a place search to fill in its coordinates
 * and address. Local state is seeded from the optional existing place and holds the type, name,
 * address, coordinates, radius and search status. The callbacks passed to SavedPlaceDialogBody
 * change that state. Submitting a search launches onSearch in the composition's coroutine scope
 * and writes the results or an error text back. The confirm buttons get the current field values
 * with onSave and onDelete, so they see whatever the state holds when clicked.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kr.velvabex.cluster.automation.PlaceSearchCandidate
import kr.velvabex.cluster.automation.SavedPlace
import kr.velvabex.cluster.automation.SavedPlaceType
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * 저장 장소 추가/수정 다이얼로그. 장소를 검색해 고른 결과로 좌표와 주소를 채운다.
 */
@Composable
private fun SavedPlaceDialog(
    initial: SavedPlace?,
    defaultType: SavedPlaceType,
    currentLat: Double?,
    currentLon: Double?,
    onSearch: suspend (String) -> Result<List<PlaceSearchCandidate>>,
    onDismiss: () -> Unit,
    onSave: (SavedPlace) -> Unit,
    onDelete: (id: String) -> Unit,
) {
    // A null initial means a new place; this sets the title and the starting value of
    // nameEditedByUser.
    val isNew = initial == null
    // The scope is tied to this dialog's composition, so a running search coroutine is cancelled
    // when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    var type by remember { mutableStateOf(initial?.type ?: defaultType) }
    // A new place starts with its default type's label as its name, so switching the type or
    // picking a result can replace the name until the user types a non-blank name.
    var name by remember { mutableStateOf(initial?.name ?: defaultType.label) }

    /**
     * 신규 등록: 사용자가 이름을 직접 손대기 전엔 장소 type 변경 시 이름도 따라간다 (집↔회사 전환 편의).
     * 사용자가 텍스트를 직접 입력했으면 그 값을 보존. 수정 모드는 초기 true (자동 치환 안 함).
     */
    var nameEditedByUser by remember { mutableStateOf(!isNew) }
    // A missing address becomes an empty string, so the address state is never null.
    var address by remember { mutableStateOf(initial?.address.orEmpty()) }
    // For a new place, lat and lon stay null until a search result is picked.
    var lat by remember { mutableStateOf<Double?>(initial?.lat) }
    var lon by remember { mutableStateOf<Double?>(initial?.lon) }
    // The radius is in metres; a new place starts at 200.
    var radiusM by remember { mutableStateOf(initial?.radiusM ?: 200) }
    var searchQuery by remember { mutableStateOf("") }
    // While this is true, further submits do nothing, so only one search runs at a time.
    var searching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    // This tells "no search yet" apart from "searched". A type change, a clear or a pick sets it
    // back to false.
    var hasSearched by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<PlaceSearchCandidate>>(emptyList()) }
    var searchJob by remember { mutableStateOf<Job?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { SavedPlaceDialogTitle(isNew) },
        text = {
            SavedPlaceDialogBody(
                type = type,
                nameEditedByUser = nameEditedByUser,
                onTypeChange = { newType ->
                    type = newType
                    if (!nameEditedByUser) name = newType.label
                    searchError = null
                    results = emptyList()
                    hasSearched = false
                },
                onNameEdited = { newName ->
                    name = newName
                    if (newName.isNotBlank()) nameEditedByUser = true
                },
                name = name,
                onDone = { focusManager.clearFocus() },
                searchQuery = searchQuery,
                onQueryChange = { v ->
                    searchQuery = v
                    if (searchError != null) searchError = null
                },
                onQuerySubmit = {
                    val q = searchQuery.trim()
                    if (q.isBlank() || searching) {
                        // no-op
                    } else {
                        // The flag is set before launching, so a second submit during the call
                        // fails the searching check.
                        searching = true
                        searchError = null
                        hasSearched = true
                        val job = scope.launch {
                            // The trimmed query q is captured before launch, so typing during the
                            // search does not change what is searched.
                            val res = onSearch(q)
                            // The flag is cleared before the result is handled, on both success
                            // and failure.
                            searching = false
                            // An empty success shows the no-results message. A failure sets only
                            // the error text and leaves the earlier results list as it was.
                            res.fold(
                                onSuccess = { list ->
                                    results = list
                                    searchError = if (list.isEmpty()) "검색 결과가 없어요." else null
                                },
                                onFailure = { searchError = "검색 실패 — 다시 시도해 주세요." },
                            )
                        }
                        searchJob = job
                    }
                },
                onQueryClear = {
                    searchQuery = ""
                    results = emptyList()
                    hasSearched = false
                    searchError = null
                },
                searching = searching,
                searchError = searchError,
                hasSearched = hasSearched,
                results = results,
                onPick = { item ->
                    lat = item.lat
                    lon = item.lon
                    address = item.address
                    if (!nameEditedByUser) name = item.name
                    results = emptyList()
                    hasSearched = false
                },
                currentLat = currentLat,
                currentLon = currentLon,
                lat = lat,
                lon = lon,
                address = address,
                radiusM = radiusM,
                onRadiusChange = { radiusM = it },
            )
        },
        confirmButton = {
            SavedPlaceConfirmButtons(
                initial = initial,
                onDelete = onDelete,
                onSave = onSave,
                name = name,
                lat = lat,
                lon = lon,
                type = type,
                address = address,
                radiusM = radiusM,
            )
        },
        dismissButton = { SavedPlaceDismissButton(onDismiss = onDismiss) },
        shape = TeslaOem.dialogShape,
        containerColor = TeslaOem.surface,
    )
}
