/*
 * Shows a modal dialog where the user picks a home location by geocoding a typed query against a
 * server, then passes the chosen place's title, address and coordinates to the caller. The query
 * text, in-progress flag, result list and error message are kept in remembered state inside the
 * composable. runSearch launches a coroutine that fills that state, and recomposition redraws the
 * list or messages. Choosing a row calls only onSelect and never onDismiss, while the clear button
 * calls onClear and then onDismiss. Without a base URL, a warning replaces the search row.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import kr.velvabex.cluster.ui.theme.TeslaOem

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
    fun runSearch() {
        val q = query.value.trim()
        val b = baseUrl?.trimEnd('/') ?: return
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
