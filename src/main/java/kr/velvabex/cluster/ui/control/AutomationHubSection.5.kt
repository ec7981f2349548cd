/*
 * Handles a saved-place edit dialog by writing the user's picks into MutableState holders that the
 * caller owns and passes to every function here. Choosing a type, a search result, the current GPS
 * fix or a radius updates those shared states. The save button later reads the same states to
 * build a SavedPlace. The nameEditedByUser flag stops the automatic name fill from overwriting a
 * name the user typed.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kr.velvabex.cluster.automation.PlaceSearchCandidate
import kr.velvabex.cluster.automation.SavedPlace
import kr.velvabex.cluster.automation.SavedPlaceType
import kr.velvabex.cluster.ui.theme.StatusError
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import kr.velvabex.cluster.ui.theme.TextDisabled

/**
 * Switching type renames the place to that type's label, but only while the user has not edited
 * the name.
 */
private fun onPlaceTypeClick(
    t: SavedPlaceType,
    selectedPlaceType: MutableState<SavedPlaceType>,
    nameEditedByUser: MutableState<Boolean>,
    selectedPlaceName: MutableState<String>,
) {
    selectedPlaceType.value = t
    if (!nameEditedByUser.value) {
        selectedPlaceName.value = t.label
    }
}

private fun onSearchResultClick(
    c: PlaceSearchCandidate,
    focusManager: androidx.compose.ui.focus.FocusManager,
    selectedLat: MutableState<Double?>,
    selectedLon: MutableState<Double?>,
    selectedAddress: MutableState<String>,
    nameEditedByUser: MutableState<Boolean>,
    selectedPlaceType: MutableState<SavedPlaceType>,
    selectedPlaceName: MutableState<String>,
    searchResults: MutableState<List<PlaceSearchCandidate>>,
    searchHasSearched: MutableState<Boolean>,
) {
    selectedLat.value = c.lat
    selectedLon.value = c.lon
    // Appends the address after a separator only when it is non-blank and differs from the name,
    // so a candidate whose name and address are both "A" yields just "A".
    selectedAddress.value = if (c.address.isNotBlank() && c.address != c.name) "${c.name} · ${c.address}" else c.name
    // Search results auto-fill the name only for FAVORITE places, cut to the first 30 characters,
    // and never over a user-typed name.
    if (!nameEditedByUser.value && selectedPlaceType.value == SavedPlaceType.FAVORITE) {
        selectedPlaceName.value = c.name.take(30)
    }
    // Emptying the results and resetting the searched flag together clear the candidate list, then
    // focus is released from the active field.
    searchResults.value = emptyList()
    searchHasSearched.value = false
    focusManager.clearFocus()
}

private fun onUseCurrentLocationClick(
    currentLat: Double?,
    currentLon: Double?,
    selectedLat: MutableState<Double?>,
    selectedLon: MutableState<Double?>,
    selectedAddress: MutableState<String>,
    searchResults: MutableState<List<PlaceSearchCandidate>>,
    searchHasSearched: MutableState<Boolean>,
) {
    // The current coordinates may be null, in which case the save button stays disabled until a
    // search result is picked.
    selectedLat.value = currentLat
    selectedLon.value = currentLon
    selectedAddress.value = "현재 GPS 위치"
    searchResults.value = emptyList()
    searchHasSearched.value = false
}

private fun onRadiusSelected(r: Int, selectedRadiusM: MutableState<Int>) {
    selectedRadiusM.value = r
}

@Composable
private fun SavedPlaceDialogButtons(
    initial: SavedPlace?,
    onDelete: (String) -> Unit,
    onSave: (SavedPlace) -> Unit,
    selectedPlaceName: MutableState<String>,
    selectedLat: MutableState<Double?>,
    selectedLon: MutableState<Double?>,
    selectedPlaceType: MutableState<SavedPlaceType>,
    selectedAddress: MutableState<String>,
    selectedRadiusM: MutableState<Int>
) {
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Delete appears only when editing an existing place and passes that place's id.
        if (initial != null) {
            TextButton(onClick = { onDelete(initial.id) }) {
                Text("삭제", style = MaterialTheme.typography.labelLarge, color = StatusError)
            }
        }
        // Enabled needs a non-blank name and both coordinates; onClick rechecks the coordinates
        // because the values are read again at click time. A clock value ending in 1234567 gives
        // the id "place_34567".
        TeslaPrimaryButton(
            text = "저장",
            onClick = {
                val lat = selectedLat.value
                val lon = selectedLon.value
                if (lat == null || lon == null) return@TeslaPrimaryButton
                // New places get a time-based id; edited places keep theirs
                val id = initial?.id ?: "place_${System.currentTimeMillis() % 100000}"
                onSave(
                    SavedPlace(
                        id = id,
                        type = selectedPlaceType.value,
                        name = selectedPlaceName.value.trim(),
                        address = selectedAddress.value.trim(),
                        lat = lat,
                        lon = lon,
                        radiusM = selectedRadiusM.value,
                    )
                )
            },
            enabled = selectedPlaceName.value.isNotBlank() && selectedLat.value != null && selectedLon.value != null
        )
    }
}

@Composable
private fun SavedPlaceDismissButton(onDismiss: () -> Unit) {
    // Cancel only forwards to onDismiss and leaves the shared states as they are.
    TextButton(onClick = onDismiss) {
        Text("취소", color = TextDisabled, style = MaterialTheme.typography.labelLarge)
    }
}
