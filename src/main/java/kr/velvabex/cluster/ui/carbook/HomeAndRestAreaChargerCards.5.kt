/*
 * Draws the body of a dialog for registering a home apartment complex, reading and writing
 * MutableState holders passed in by the caller rather than keeping state of its own. Typing
 * updates query, and the search button hands the query, the reference coordinates and the
 * searching, searchErr and hits states to runSearch. The composable then redraws from whatever
 * those states hold. The user finishes in one of three ways: onSelect, from a result row or by
 * pinning the reference coordinates directly; onClear; or onDismiss.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.teslaTextFieldColors
import java.util.Locale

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
