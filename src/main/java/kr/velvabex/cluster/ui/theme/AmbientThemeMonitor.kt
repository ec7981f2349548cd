/*
 * Decides between dark and light theme for composables. Fixed modes return at once. Auto mode
 * seeds saved state from the shared cache or from SolarCalculator. A coroutine then recomputes
 * night status every minute and updates both the state and the cache.
 */
package kr.velvabex.cluster.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable

import kotlinx.coroutines.delay

import kr.velvabex.cluster.core.settings.ClusterThemeMode

/**
 * Resolves whether the dark theme applies for [ClusterThemeMode]; in auto mode it follows
 * day/night at the given location and rechecks every minute.
 */
@Composable
fun rememberResolvedDarkTheme(
    mode: ClusterThemeMode,
    latitude: Double? = null,
    longitude: Double? = null,
    weatherLabel: String?,
): Boolean {
    if (mode == ClusterThemeMode.DARK) return true
    if (mode == ClusterThemeMode.LIGHT) return false

    // Coordinates outside the supported bounds fall back to Seoul.
    val resolvedLat = latitude?.takeIf { it in 32.0..40.0 } ?: 37.5665
    // Each coordinate falls back on its own, so latitude 35.0 with longitude 140.0 resolves to
    // 35.0, 126.9780.
    val resolvedLon = longitude?.takeIf { it in 124.0..132.0 } ?: 126.9780

    // A cached value wins over a fresh calculation, so a new instance starts from the last auto
    // result, and rememberSaveable keeps it across recreation.
    val isDarkState = rememberSaveable { mutableStateOf(AmbientThemeCache.lastAutoDark ?: SolarCalculator.isNightNow(resolvedLat, resolvedLon)) }

    // These refs let the loop read the latest coordinates without restarting the effect, which is
    // keyed only on mode.
    val latRef = rememberUpdatedState(resolvedLat)
    val lonRef = rememberUpdatedState(resolvedLon)

    LaunchedEffect(mode) {
        while (true) {
            val next = SolarCalculator.isNightNow(latRef.value, lonRef.value)
            // Assigning only on change avoids triggering needless recomposition.
            if (isDarkState.value != next) isDarkState.value = next
            AmbientThemeCache.lastAutoDark = next
            delay(60_000L)
        }
    }

    return isDarkState.value
}
