/*
 * Copies the current trip and battery values into latched state holders and opens the low-battery
 * dialog, only when the trigger flag is true.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.runtime.MutableState

internal fun latchLowBattery(
    shouldTriggerLowBat: Boolean,
    activeDestName: String,
    activeRouteDistKm: Double?,
    activeEstRangeKm: Int?,
    activeBatPct: Int?,
    estArrivalPct: Int?,
    curStartLat: Double?,
    curStartLon: Double?,
    destCoords: Pair<Double, Double>?,
    lastShownLowBatDest: MutableState<String>,
    lowBatLatchedDest: MutableState<String>,
    lowBatLatchedDistKm: MutableState<Double>,
    lowBatLatchedRangeKm: MutableState<Int>,
    lowBatLatchedBatPct: MutableState<Int>,
    lowBatLatchedEstPct: MutableState<Int>,
    lowBatLatchedStartLat: MutableState<Double>,
    lowBatLatchedStartLon: MutableState<Double>,
    lowBatLatchedDestLat: MutableState<Double>,
    lowBatLatchedDestLon: MutableState<Double>,
    lowBatDialogActive: MutableState<Boolean>
) {
    // When true, every nullable argument must be non-null; a null throws at its line after the
    // earlier fields are already written, for example a null activeBatPct leaves the name,
    // distance and range latched.
    if (shouldTriggerLowBat) {
        lastShownLowBatDest.value = activeDestName
        lowBatLatchedDest.value = activeDestName
        lowBatLatchedDistKm.value = activeRouteDistKm!!
        lowBatLatchedRangeKm.value = activeEstRangeKm!!
        lowBatLatchedBatPct.value = activeBatPct!!
        lowBatLatchedEstPct.value = estArrivalPct!!
        lowBatLatchedStartLat.value = curStartLat!!
        lowBatLatchedStartLon.value = curStartLon!!
        lowBatLatchedDestLat.value = destCoords!!.first
        lowBatLatchedDestLon.value = destCoords.second
        // Set last, so the dialog opens only once every value is latched.
        lowBatDialogActive.value = true
    }
}
