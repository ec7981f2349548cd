package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Switch
import androidx.compose.ui.text.input.PasswordVisualTransformation
import android.content.Context
import kr.velvabex.cluster.carbook.WebSyncSessionKeeper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.webkit.CookieManager
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kr.velvabex.cluster.carbook.CarBookRepository
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.TeslaOem
import org.json.JSONArray
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.carbook.WebSyncSecureVault
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.ui.theme.teslaTextFieldColors
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import kr.velvabex.cluster.carbook.PaymentNotificationParser
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.ui.draw.clip
import kr.velvabex.cluster.ui.theme.ClusterColors
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.LocalTime
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.PhoneRole
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt
import kr.velvabex.cluster.carbook.RecordSource
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.viewinterop.AndroidView
import java.time.YearMonth
import kotlin.jvm.internal.Ref
import android.graphics.Bitmap
import android.net.Uri
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import android.webkit.WebSettings
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.style.TextOverflow
import java.time.LocalDateTime
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kr.velvabex.cluster.carbook.CarBookState

/*
 * Runs an automatic web sync at most once a day, on a background timer inside the UI. It runs only
 * while the car is parked, the phone is not the cluster display and no manual sync sheet is open.
 * A loop checks every minute whether today's run is due. If it is, the loop either makes the first
 * source with a live session active, or quietly imports TeslaMate charges. The hidden web view is
 * driven by `activeSource` and `queue`, and its callbacks reach that state through getter and
 * setter lambdas so they always see current values.
 */

// Once a day, while parked on a non-cluster phone, runs the web sources with an active session
// headlessly, or falls back to a quiet TeslaMate charge import.
@Composable
fun DailyAutoWebSyncHost(container: AppContainer) {
    val context = LocalContext.current
    val settingsState = container.settingsRepo.settings.collectAsState()
    val settings by settingsState
    val snapshot by container.instrumentEngine.snapshot.collectAsState()
    val carBookStateState = container.carBookRepository.state.collectAsState()
    val carBookState by carBookStateState
    val isSheetOpen by WebSyncRuntimeBus.manualSheetOpen.collectAsState()
    val scope = rememberCoroutineScope()
    val queueState = remember { mutableStateOf<List<WebSyncSource>>(emptyList()) }
    var queue by queueState
    val activeSourceState = remember { mutableStateOf<WebSyncSource?>(null) }
    var activeSource by activeSourceState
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
                matchKeywords = carBookState.naverPayMatchKeywords,
                onAuthExpired = {
                    onSessionExpired(container, current, context, scope, queueState, activeSourceState, settingsState)
                },
                onSuccessRaw = { message ->
                    onRawJsonReceived(container, current, context, carBookStateState, scope, queueState, activeSourceState, settingsState, message)
                }
            )
        }
    }
}
