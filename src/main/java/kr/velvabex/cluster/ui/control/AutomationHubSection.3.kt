/*
 * Builds a dialog for editing a saved place, along with small UI helpers: a themed button, a
 * modifier that shows pressed and disabled states, a default name and a name example for each
 * place type, and a coordinate label for search results. The dialog keeps all of its place, radius
 * and search state in remembered Compose state. Its search passes the caller's suspend lookup to a
 * coroutine tied to the composition, replacing any earlier lookup, and writes the outcome back
 * into that state. Dismissal is left entirely to the caller's callback.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kr.velvabex.cluster.automation.PlaceSearchCandidate
import kr.velvabex.cluster.automation.SavedPlace
import kr.velvabex.cluster.automation.SavedPlaceType
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * 즐겨찾는 장소 편집 모달.
 */
@Composable
private fun SavedPlaceDialog(
    initial: SavedPlace?,
    onSearch: suspend (String) -> Result<List<PlaceSearchCandidate>>,
    onDismiss: () -> Unit,
) {
    val isNew = initial == null
    // When editing, every field starts from the existing place; a new place starts as HOME with an
    // empty name, an empty address and no coordinates.
    var placeType by remember { mutableStateOf(initial?.placeType ?: SavedPlaceType.HOME) }
    var placeName by remember { mutableStateOf(initial?.name.orEmpty()) }
    // Starts true when editing, so an existing name counts as user-entered, and false for a new
    // place.
    var nameEditedByUser by remember { mutableStateOf(initial != null) }
    var address by remember { mutableStateOf(initial?.address.orEmpty()) }
    var selectedLat by remember { mutableStateOf<Double?>(initial?.lat) }
    var selectedLon by remember { mutableStateOf<Double?>(initial?.lon) }
    // Notification radius in meters, falling back to 1,000 when the place has none.
    var radiusM by remember { mutableStateOf(initial?.notifyRadiusMeters ?: 1_000) }
    var searchQuery by remember { mutableStateOf(initial?.address.orEmpty()) }
    var searching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    var hasSearched by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<PlaceSearchCandidate>>(emptyList()) }
    // Holds the running lookup so that a later search can cancel it.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    // Cancels any running lookup and starts a new one for the trimmed query.
    fun runSearch() {
        val q = searchQuery.trim()
        // The query is trimmed before this check, so input such as " a " becomes "a" and is
        // rejected. No lookup starts, and the earlier results stay as they are.
        if (q.length < 2) {
            searchError = "2글자 이상 입력해 주세요."
            return
        }
        focusManager.clearFocus()
        // The previous job is cancelled before the new launch, so only the latest query's lookup
        // stays active.
        searchJob?.cancel()
        searchJob = scope.launch {
            searching = true
            searchError = null
            hasSearched = true
            // On success the new list replaces the old results. On failure the results are
            // cleared, and the error shows the exception message, or a generic failure text when
            // the message is null.
            onSearch(q).onSuccess { results = it }
                .onFailure {
                    results = emptyList()
                    searchError = it.message ?: "장소 검색에 실패했습니다."
                }
            // Reached after either outcome; a job cancelled while suspended stops before this
            // line, and the job that replaced it sets the flag itself.
            searching = false
        }
    }

    // The only button is a close button, which calls onDismiss just as tapping outside does. The
    // title uses save or edit wording depending on isNew.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            BasicButton("닫기", onClick = onDismiss)
        },
        title = {
            Text(
                if (isNew) "장소 저장" else "장소 편집",
                color = TeslaOem.textPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
    )
}

@Composable
private fun BasicButton(label: String, onClick: () -> Unit, primary: Boolean = false, icon: ImageVector? = null) {
    // The haptic cue runs inside runCatching, so any exception it throws is swallowed and onClick
    // still runs.
    Button(
        onClick = {
            runCatching { haptics.confirm() }
            onClick()
        },
        modifier = Modifier.height(34.dp).widthIn(min = 56.dp),
        shape = RoundedCornerShape(10.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 11.dp, vertical = 0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) TeslaOem.accentBlue else TeslaOem.surfaceElevated,
            contentColor = Color.White,
        ),
    ) {
        icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(16.dp)) }
        // The spacer is added whether or not an icon is given.
        Spacer(Modifier.size(4.dp))
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

private fun Modifier.tapScale(
    pressed: Boolean,
    disabled: Boolean,
): Modifier {
    // A press shrinks the element to 98.5% only when it is enabled. Disabled takes precedence for
    // alpha, so a pressed disabled element draws at 0.5 alpha and full scale.
    val scale = if (pressed && !disabled) 0.985f else 1f
    val alpha = when {
        disabled -> 0.5f
        pressed -> 0.86f
        else -> 1f
    }
    // Scaling happens in a graphics layer, so the layout size stays the same and only the drawing
    // shrinks.
    return this.graphicsLayer {
        scaleX = scale
        scaleY = scale
    }.alpha(alpha)
}

// ============ 즐겨찾는 장소/자동화 편집 모달 ============

private fun SavedPlaceType.defaultName(): String = when (this) {
    // Fixed Korean default label for each type; the when covers every type, so no else branch is
    // needed.
    SavedPlaceType.HOME -> "집"
    SavedPlaceType.COMPANY -> "회사"
    SavedPlaceType.SPOUSE -> "배우자"
    SavedPlaceType.CHILD -> "아이"
    SavedPlaceType.OTHER -> "장소"
}

private fun SavedPlaceType.nameHint(): String = when (this) {
    // Example name text for each type, each starting with the Korean abbreviation for "for
    // example".
    SavedPlaceType.HOME -> "예: 우리 집"
    SavedPlaceType.COMPANY -> "예: 본사"
    SavedPlaceType.SPOUSE -> "예: 남편 회사"
    SavedPlaceType.CHILD -> "예: 첫째 학교"
    SavedPlaceType.OTHER -> "예: 자주 가는 곳"
}

private fun PlaceSearchCandidate.coordinateLabel(): String {
    val latValue = lat
    val lonValue = lon
    // If either coordinate is missing, the result is a text saying the coordinates need checking
    // instead of numbers.
    if (latValue == null || lonValue == null) return "좌표 확인 필요"
    // Six decimal places, e.g. lat 37.5 and lon 127.0 give "37.500000, 127.000000"; formatting
    // uses the default locale.
    return "%.6f, %.6f".format(latValue, lonValue)
}
