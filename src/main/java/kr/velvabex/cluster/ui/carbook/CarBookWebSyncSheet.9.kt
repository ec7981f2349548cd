/*
 * Runs an automatic web sync at most once a day, on a background timer inside the UI. It runs only
 * while the car is parked, the phone is not the cluster display and no manual sync sheet is open.
 * A loop checks every minute whether today's run is due. If it is, the loop either makes the first
 * source with a live session active, or quietly imports TeslaMate charges. The hidden web view is
 * driven by `activeSource` and `queue`, and its callbacks reach that state through getter and
 * setter lambdas so they always see current values.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.LocalTime
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.di.AppContainer

// Once a day, while parked on a non-cluster phone, runs the web sources with an active session
// headlessly, or falls back to a quiet TeslaMate charge import.
@Composable
fun DailyAutoWebSyncHost(container: AppContainer) {
    val context = LocalContext.current
    val settings by container.settingsRepo.settings.collectAsState()
    val snapshot by container.instrumentEngine.snapshot.collectAsState()
    val carBookState by container.carBookRepository.state.collectAsState()
    val isSheetOpen by WebSyncRuntimeBus.manualSheetOpen.collectAsState()
    val scope = rememberCoroutineScope()
    var queue by remember { mutableStateOf<List<WebSyncSource>>(emptyList()) }
    var activeSource by remember { mutableStateOf<WebSyncSource?>(null) }
    var scheduledDate by remember { mutableStateOf("") }

    // Speed must be strictly below 3 km/h, so gear P at 2 km/h counts as parked, but at 3 km/h it
    // does not.
    val parked = snapshot.gear == Gear.P && snapshot.speedKmh < 3
    val isEligibleNode = settings.phoneRole != PhoneRole.CLUSTER_DISPLAY

    // Any change to these three keys cancels the loop and starts it again, so driving off or
    // opening the sheet stops polling at once.
    LaunchedEffect(isEligibleNode, parked, isSheetOpen) {
        if (!isEligibleNode || !parked || isSheetOpen) return@LaunchedEffect

        while (true) {
            // Preferences are read on every pass, so a changed hour or switch takes effect within
            // a minute; the defaults are enabled and 9 o'clock.
            val prefs = context.getSharedPreferences("naepyeon_web_sync_meta", Context.MODE_PRIVATE)
            val enabled = prefs.getBoolean("auto_daily_sync_enabled", true)
            val hour = prefs.getInt("auto_daily_sync_hour", 9)
            val todayStr = LocalDate.now().toString()
            val lastDate = prefs.getString("auto_daily_sync_last_date", "") ?: ""
            val nowHour = LocalTime.now().hour

            // Both the saved date and the in-memory `scheduledDate` must differ from today. With
            // an hour of 9, a check at 08:59 is skipped and one at 09:00 passes, since 9 >= 9.
            if (enabled && lastDate != todayStr && scheduledDate != todayStr && nowHour >= hour) {
                if (activeSource == null && queue.isEmpty() && !WebSyncRuntimeBus.manualSheetOpen.value) {
                    // The six-second wait gives the user time to open the sheet; if it opens, the
                    // loop ends until a key change starts it again.
                    delay(6_000)
                    if (WebSyncRuntimeBus.manualSheetOpen.value) {
                        return@LaunchedEffect
                    }

                    val candidates = listOf(WebSyncSource.HIPASS)
                        .filter { hasActiveSessionCookie(context, it) }
                    // This is set before anything runs, so later passes today start nothing, even
                    // when no source and no TeslaMate path apply.
                    scheduledDate = todayStr
                    if (candidates.isNotEmpty()) {
                        // With the single candidate, the queue stays empty and HIPASS becomes
                        // active.
                        queue = candidates.drop(1)
                        activeSource = candidates.first()
                    } else if (settings.teslaMateEnabled && !settings.teslaMateBaseUrl.isBlank()) {
                        // 테슬라메이트 백그라운드 조용한 수집
                        val result = container.teslaMateRepository.apiClient.fetchAllCharges(
                            settings.teslaMateBaseUrl.trim(),
                            settings.teslaMateApiToken.trim(),
                            settings.teslaMateCarId,
                            4
                        )
                        result.onSuccess { charges ->
                            val importSummary = container.carBookRepository.importTeslaMateCharges(charges)
                            saveSyncMeta(
                                context, 
                                WebSyncSource.TESLAMATE, 
                                "자동 수집: 신규 ${importSummary.added}건 · 기존 ${importSummary.enriched}건 보강"
                            )
                        }
                        // The date is written whether or not the fetch succeeded, so the TeslaMate
                        // import is tried at most once a day.
                        prefs.edit().putString("auto_daily_sync_last_date", todayStr).putLong("auto_daily_sync_last_ms", System.currentTimeMillis()).apply()
                    }
                }
            }
            delay(60_000)
        }
    }

    // A local copy allows the null check and gives the callbacks a fixed source.
    val current = activeSource
    if (current != null && !isSheetOpen) {
        // Keying on the source gives each source a fresh web view instead of reusing the previous
        // one's state.
        key(current) {
            HeadlessWebSyncWebView(
                source = current,
                naverPayMatchKeywords = carBookState.naverPayMatchKeywords,
                onDone = {
                    onSourceDone(context, current, scope, { queue }, { queue = it }, { activeSource }, { activeSource = it }, { settings }, container)
                },
                onUpdate = { message ->
                    onSourceUpdate(container, current, context, { carBookState }, scope, { queue }, { queue = it }, { activeSource }, { activeSource = it }, { settings }, message)
                }
            )
        }
    }
}
