/*
 * Hosts the car book web-sync screen as a full-width dialog, keeping all of its state here and
 * passing it down to carBookSheetContent. Some initial values come from SharedPreferences, and the
 * rest live in remembered Compose state for as long as the sheet is composed. Setting
 * loginModalSource opens the login cookie modal. When the modal captures data, it applies the
 * extracted JSON, saves the sync meta, may start TeslaMate enrichment, bumps refreshTick and can
 * start a background EV sync. Two boolean flags control the add-keyword dialog and the payment app
 * picker.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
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

// The sheet's composable entry point: it keeps its state, shows the login
// cookie modal, the payment app picker and the add-keyword dialog.
//
// Members used from the other parts:
//   fun carBookSheetContent(matchKeywords: List<String>, context: Context, carBookRepository: CarBookRepository, currentOdoKm: Int?, settings: State<Settings>, scope: CoroutineScope, container: AppContainer, onDismiss: () -> Unit, refreshTick: MutableIntState, carBookState: State<CarBookState>, showPaymentAppPicker: MutableState<Boolean>, prefs: SharedPreferences, autoDailyEnabled: MutableState<Boolean>, autoDailyHour: MutableIntState, tmSnapshot: State<TeslaMateSnapshot>, isTeslaMateSyncing: MutableState<Boolean>, bgSyncSource: MutableState<WebSyncSource?>, showAddKeywordDialog: MutableState<Boolean>, loginModalSource: MutableState<WebSyncSource?>)
//   fun keywordConfirmContent(carBookRepository: CarBookRepository, context: Context, newKeyword: MutableState<String>, showAddKeywordDialog: MutableState<Boolean>)
//   fun keywordDismissContent(showAddKeywordDialog: MutableState<Boolean>)
//   fun keywordTitleContent()
//   fun keywordTextContent(newKeyword: MutableState<String>)
//   fun applyExtractedJson(carBookRepository: CarBookRepository, currentOdoKm: Int?, source: WebSyncSource, json: String): String
//   fun triggerTeslaMateEnrichmentIfEnabled(scope: CoroutineScope, settings: State<Settings>, container: AppContainer, carBookRepository: CarBookRepository, context: Context, refreshTick: MutableIntState, source: WebSyncSource, syncMsg: String)

@Composable
fun CarBookWebSyncSheet(
    container: AppContainer,
    carBookRepository: CarBookRepository,
    currentOdoKm: Int?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The preferences handle is remembered so it is looked up once, not on every recomposition.
    val prefs = remember { context.getSharedPreferences("naepyeon_web_sync_meta", Context.MODE_PRIVATE) }
    val carBookState = carBookRepository.state.collectAsState()
    val settings = container.settingsRepo.settings.collectAsState()
    val tmSnapshot = container.teslaMateRepository.snapshot.collectAsState()
    // This is read from the collected state, so the keyword list follows every repository update
    // on recomposition.
    val matchKeywords = carBookState.value.naverPayMatchKeywords
    // Incrementing this counter signals the sheet content to reload, for example 0 to 1 after a
    // login.
    val refreshTick = remember { mutableIntStateOf(0) }
    // While this is non-null the login modal is shown for that source, and clearing it to null
    // closes the modal.
    val loginModalSource = remember { mutableStateOf<WebSyncSource?>(null) }
    val bgSyncSource = remember { mutableStateOf<WebSyncSource?>(null) }
    val isTeslaMateSyncing = remember { mutableStateOf(false) }
    val showAddKeywordDialog = remember { mutableStateOf(false) }
    val showPaymentAppPicker = remember { mutableStateOf(false) }
    // Saved values are read only once per composition; a missing key falls back to enabled and
    // hour 9.
    val autoDailyEnabled = remember { mutableStateOf(prefs.getBoolean("auto_daily_sync_enabled", true)) }
    val autoDailyHour = remember { mutableIntStateOf(prefs.getInt("auto_daily_sync_hour", 9)) }

    // Marks the manual sheet as open while it is on screen.
    DisposableEffect(Unit) {
        // DisposableEffect(Unit) runs once on entry and its onDispose resets the flag, so the flag
        // is true exactly while the sheet is composed.
        WebSyncRuntimeBus.manualSheetOpen.value = true
        onDispose { WebSyncRuntimeBus.manualSheetOpen.value = false }
    }

    // Turning off the platform width and window insets lets the dialog span the full width and
    // draw behind the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        carBookSheetContent(
            matchKeywords, context, carBookRepository, currentOdoKm, settings, scope, container, onDismiss,
            refreshTick, carBookState, showPaymentAppPicker, prefs, autoDailyEnabled, autoDailyHour,
            tmSnapshot, isTeslaMateSyncing, bgSyncSource, showAddKeywordDialog, loginModalSource,
        )
    }

    loginModalSource.value?.let { source ->
        LoginCookieModal(
            source,
            { capturedJson: String? ->
                CookieManager.getInstance().flush()
                // CookieManager is flushed first so the captured cookies are persisted before
                // their login time is recorded.
                saveCookieLoginTime(context, source)
                // Null, malformed or non-array input makes the parse throw, and runCatching turns
                // that into 0; an array of two objects gives 2.
                val itemCount = runCatching { JSONArray(decodeJsString(capturedJson)).length() }.getOrDefault(0)
                // Data is applied only when at least one item was parsed and the raw string is
                // non-blank; otherwise only the cookie-saved toast is shown.
                if (itemCount > 0 && !capturedJson.isNullOrBlank()) {
                    val syncMsg = applyExtractedJson(carBookRepository, currentOdoKm, source, capturedJson)
                    saveSyncMeta(context, source, syncMsg)
                    Toast.makeText(context, "쿠키 저장 완료 + $syncMsg", Toast.LENGTH_LONG).show()
                    // Enrichment receives the same syncMsg that was shown in the toast and stored
                    // with the meta.
                    triggerTeslaMateEnrichmentIfEnabled(
                        scope, settings, container, carBookRepository, context, refreshTick, source, syncMsg,
                    )
                } else {
                    Toast.makeText(
                        context,
                        "${source.label} 로그인 쿠키가 저장되었습니다. 자동 수집을 시작합니다!",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                // Closing the modal and bumping refreshTick happen in both branches, so the sheet
                // always reloads after a login.
                loginModalSource.value = null
                refreshTick.intValue = refreshTick.intValue + 1
                // A background EV sync starts only when no background source is already set, so a
                // running one is never replaced.
                if (source == WebSyncSource.EV_OR_KR && bgSyncSource.value == null) {
                    bgSyncSource.value = WebSyncSource.EV_OR_KR
                }
            },
            { loginModalSource.value = null },
        )
    }

    if (showAddKeywordDialog.value) {
        // Because this remember sits inside the if, the text is dropped when the dialog closes,
        // and reopening it starts empty.
        val newKeyword = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddKeywordDialog.value = false },
            confirmButton = { keywordConfirmContent(carBookRepository, context, newKeyword, showAddKeywordDialog) },
            dismissButton = { keywordDismissContent(showAddKeywordDialog) },
            title = { keywordTitleContent() },
            text = { keywordTextContent(newKeyword) },
            containerColor = TeslaOem.Surface,
        )
    }

    if (showPaymentAppPicker.value) {
        // The picker is given the current package list from state, and each tap toggles one
        // package in the repository.
        PaymentAppPickerDialog(
            carBookState.value.paymentNotificationPackages,
            { pkg: String -> carBookRepository.togglePaymentNotificationPackage(pkg) },
            { showPaymentAppPicker.value = false },
        )
    }
}
