/*
 * Keeps per-source web sync metadata in a private SharedPreferences file and holds the JavaScript
 * snippets that pull charging and toll rows out of loaded pages. The Tesla script scrolls three
 * times with 700 ms pauses, keeps rows with a date and an amount from 500 to 300000, dedupes them
 * by date and amount, and pushes at most 100 through window.NaepyeonSync.onResult. The EV grid and
 * toll scripts return a JSON string directly, capped at 300 rows for the grid, and "[]" on any
 * exception. saveSyncMeta writes the timestamp and message that remainingManualSyncCooldownMs
 * later reads under the same source-name keys, and the session helpers hand the source to
 * WebSyncSessionKeeper.
 */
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

/**
 * Single preferences file shared by every source; per-source keys are built as
 * "<source.name>_sync_ms" and "<source.name>_sync_msg" inside the functions below.
 */
private const val PREF_WEB_SYNC = "naepyeon_web_sync_meta"
/**
 * The auto daily sync keys live in the same file as the manual sync metadata, so clearing that
 * file resets both.
 */
private const val PREF_KEY_AUTO_ENABLED = "auto_daily_sync_enabled"
private const val PREF_KEY_AUTO_HOUR = "auto_daily_sync_hour"
private const val PREF_KEY_AUTO_LAST_DATE = "auto_daily_sync_last_date"
private const val PREF_KEY_AUTO_LAST_MS = "auto_daily_sync_last_ms"

/**
 * Five minutes, which is 300000 ms, measured from the last saveSyncMeta call for the same source.
 */
private const val MANUAL_SYNC_COOLDOWN_MS = 5 * 60 * 1000L

// 페이지를 스크롤한 뒤 충전 행을 추출해 NaepyeonSync 브리지로 전달
private const val JS_EXTRACT_TESLA_SC_ASYNC = """
(async function() {
  try {
    for (var s = 0; s < 3; s++) {
      window.scrollTo(0, document.body.scrollHeight);
      await new Promise(function(r){ setTimeout(r, 700); });
    }
  } catch(e) {}
  var rows = document.querySelectorAll('table tr, [class*="charging"], li');
  var out = [];
  var seen = {};
  var dateRe = /(20\d{2}[.\-\/]\d{1,2}[.\-\/]\d{1,2})/;
  var kwhRe = /([0-9]+(?:\.[0-9]+)?)\s*kWh/i;
  var amtRe = /(?:₩|KRW|원)?\s*([0-9]{1,3}(?:,[0-9]{3})+)/;
  rows.forEach(function(r) {
    var t = (r.innerText || '').replace(/\s+/g, ' ').trim();
    if (t.length < 10 || t.length > 350) return;
    var dm = t.match(dateRe);
    var am = t.match(amtRe);
    if (!dm || !am) return;
    var amt = parseInt(am[1].replace(/,/g, ''), 10);
    if (amt < 500 || amt > 300000) return;
    var km = t.match(kwhRe);
    var kwh = km ? parseFloat(km[1]) : 0;
    var key = dm[1] + '_' + amt;
    if (seen[key]) return;
    seen[key] = true;
    out.push({ date: dm[1], amount: amt, kwh: kwh, station: '테슬라 슈퍼차저' });
  });
  if (window.NaepyeonSync) window.NaepyeonSync.onResult(JSON.stringify(out.slice(0, 100)));
})();
"""

// 그리드(#myGrid)에 보이는 충전 행을 JSON 배열로 반환
private const val JS_SNAPSHOT_VISIBLE_EV_OR_KR_ROWS = """
(function() {
  try {
    var parseWon = function(s) {
      var m = (s || '').replace(/,/g, '').match(/([0-9]+)/);
      if (!m) return 0;
      var v = parseInt(m[1], 10);
      return (v >= 0 && v <= 1000000) ? v : 0;
    };
    var parseKwh = function(s) {
      var m = (s || '').replace(/,/g, '').match(/([0-9]+(?:\.[0-9]+)?)/);
      if (!m) return 0;
      var kv = parseFloat(m[1]);
      return (kv >= 0 && kv <= 300) ? kv : 0;
    };
    var getCell = function(row, colId) {
      var c = row.querySelector('[col-id="' + colId + '"]');
      if (!c) return '';
      return ((c.innerText || c.textContent || '')).replace(/\s+/g, ' ').trim();
    };
    var rowEls = Array.from(document.querySelectorAll('#myGrid .ag-row'));
    var rowGroups = {};
    rowEls.forEach(function(r, idx) {
      var rid = r.getAttribute('row-id') || r.getAttribute('row-index') || ('idx_' + idx);
      if (!rowGroups[rid]) rowGroups[rid] = [];
      rowGroups[rid].push(r);
    });
    var out = [];
    var seen = {};
    Object.keys(rowGroups).forEach(function(rid) {
      var parts = rowGroups[rid];
      var findCol = function(colId) {
        for (var i = 0; i < parts.length; i++) {
          var v = getCell(parts[i], colId);
          if (v) return v;
        }
        return '';
      };
      var status = findCol('PERRMSG');
      if (/취소|실패|거절/.test(status)) return;
      var busi = findCol('BUSI_NM');
      var stat = findCol('STAT_NM');
      var kwh = parseKwh(findCol('POW'));
      var payWon = parseWon(findCol('PAYMON'));
      var chgWon = parseWon(findCol('MON'));
      var amt = payWon > 0 ? payWon : chgWon;
      var payDt = findCol('PAYDT');
      var tsDt = findCol('TSDT');
      var teDt = findCol('TEDT');
      var primaryDate = teDt || payDt || tsDt;
      if (!primaryDate || (amt <= 0 && kwh <= 0.05)) return;
      var key = (tsDt || primaryDate) + '_' + amt + '_' + kwh + '_' + stat;
      if (!seen[key]) {
        seen[key] = true;
        out.push({
          date: primaryDate,
          startDate: tsDt || primaryDate,
          endDate: teDt || primaryDate,
          amount: amt,
          kwh: kwh,
          operator: busi || '환경부',
          station: stat || '전기차 충전소'
        });
      }
    });
    return JSON.stringify(out.slice(0, 300));
  } catch(e) { return "[]"; }
})();
"""

// 문서와 iframe의 표에서 하이패스 결제 행을 JSON 배열로 반환
private const val JS_SNAPSHOT_VISIBLE_HIPASS_ROWS = """
(function() {
  try {
    var out = [];
    var seen = {};
    var ignoreRe = /공지사항|이벤트|점검안내|합계|총계|소계|조회\s*결과가\s*없|내역이\s*없|데이터가\s*없/;
    var dateRe = /(20\d{2}\s*[.\-\/]\s*\d{1,2}\s*[.\-\/]\s*\d{1,2}(?:\s+\d{1,2}:\d{2}(?::\d{2})?)?|20\d{6}(?:\s*\d{4,6})?)/;
    var cardMaskRe = /\d{2,4}[\-*]+\d{2,4}/;
    var docs = [document];
    Array.from(document.querySelectorAll('iframe')).forEach(function(ifr) {
      try { if (ifr.contentDocument) docs.push(ifr.contentDocument); } catch(e) {}
    });
    docs.forEach(function(doc) {
      Array.from(doc.querySelectorAll('table')).forEach(function(tbl) {
        var headers = Array.from(tbl.querySelectorAll('thead th, thead td, tr:first-child th')).map(function(th) {
          return (th.innerText || '').replace(/\s+/g, '').trim();
        });
        var amtCol = -1;
        headers.forEach(function(h, idx) {
          if (/수납금|실결제|출금금|결제금|청구금|거래금|통행료|이용금/.test(h) && !/잔액|할인전/.test(h)) amtCol = idx;
        });
        Array.from(tbl.querySelectorAll('tbody tr, tr')).forEach(function(r) {
          var tds = Array.from(r.querySelectorAll('td'));
          if (tds.length < 3) return;
          var rowText = (r.innerText || '').replace(/\s+/g, ' ').trim();
          if (!rowText || ignoreRe.test(rowText)) return;
          var dm = rowText.match(dateRe);
          if (!dm) return;
          var cells = tds.map(function(td) { return (td.innerText || '').replace(/\s+/g, ' ').trim(); });
          var amt = 0;
          function pw(txt) {
            if (!txt || cardMaskRe.test(txt) || dateRe.test(txt)) return 0;
            var m = txt.match(/([0-9]{1,3}(?:,[0-9]{3})+|[1-9][0-9]{1,5})\s*원?/);
            if (!m) return 0;
            var v = parseInt(m[1].replace(/,/g, ''), 10);
            return (v >= 100 && v <= 300000) ? v : 0;
          }
          if (amtCol >= 0 && amtCol < cells.length && headers.length === cells.length) amt = pw(cells[amtCol]);
          if (amt <= 0) {
            cells.forEach(function(ct, idx) {
              if (amt > 0) return;
              var hName = (idx < headers.length) ? headers[idx] : '';
              if (/순번|번호|차종|잔액|카드|청구일/.test(hName)) return;
              if (ct.indexOf(',') >= 0 || ct.indexOf('원') >= 0 || /^[1-9][0-9]{2,5}$/.test(ct)) amt = pw(ct);
            });
          }
          if (amt <= 0) return;
          var places = [];
          cells.forEach(function(ct, idx) {
            var hName = (idx < headers.length) ? headers[idx] : '';
            if (/카드|차종|도로구분|상태|구분/.test(hName)) return;
            if (!dateRe.test(ct) && !cardMaskRe.test(ct) && /[가-힣]/.test(ct) && ct.length <= 20 &&
                !/^(정상|완료|승인|후불|선불|하이패스|일반|카드|한국도로공사|민자도로|출금|납부|전자카드|\d+종.*)$/.test(ct) &&
                !/[0-9,]+원/.test(ct)) places.push(ct);
          });
          var place = (places.slice(0, 2).join('→') || '하이패스').slice(0, 28);
          var dStr = dm[1].replace(/\s*([.\-\/])\s*/g, '$1').trim();
          var key = dStr + '_' + amt + '_' + place;
          if (!seen[key]) { seen[key] = true; out.push({ date: dStr, amount: amt, place: place }); }
        });
      });
    });
    return JSON.stringify(out);
  } catch(e) { return "[]"; }
})();
"""

/**
 * Fixed hours of the day, 0 to 23 scale, offered for the automatic daily sync.
 */
private val AUTO_SYNC_HOUR_OPTIONS = listOf(7, 9, 12, 18, 22)

/**
 * Returns how many milliseconds remain before a manual sync of this source is allowed again, or 0
 * when it is allowed now. For example, a successful sync 120000 ms ago gives 300000 - 120000 =
 * 180000; one 420000 ms ago gives -120000, which is raised to 0.
 */
private fun remainingManualSyncCooldownMs(context: Context, source: WebSyncSource): Long {
    val prefs = context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE)
    val lastMs = prefs.getLong("${source.name}_sync_ms", 0L)
    // A stored time of 0 is the default for a source that has never been saved, so there is no
    // cooldown.
    if (lastMs <= 0L) return 0L
    // 실패 상태면 쿨다운 없이 즉시 재시도 허용
    val lastMsg = prefs.getString("${source.name}_sync_msg", "") ?: ""
    // Plain substring matching, so any saved message that contains one of these three markers
    // anywhere lifts the cooldown, whatever else it says.
    val isFailed = lastMsg.contains("만료") || lastMsg.contains("실패") || lastMsg.contains("없습니다")
    if (isFailed) return 0L
    // Elapsed time uses wall-clock milliseconds, the same clock saveSyncMeta stores.
    val elapsed = System.currentTimeMillis() - lastMs
    // coerceAtLeast keeps the result from going negative once more than five minutes have passed.
    return (MANUAL_SYNC_COOLDOWN_MS - elapsed).coerceAtLeast(0L)
}

/**
 * Records the current time and result text for the source. Every call, successful or not, restarts
 * the five-minute cooldown, unless the text carries one of the failure markers checked in
 * remainingManualSyncCooldownMs.
 */
internal fun saveSyncMeta(context: Context, source: WebSyncSource, lastResult: String) {
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // cooldown check made right after this call already sees the new values.
    context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE).edit()
        .putLong("${source.name}_sync_ms", System.currentTimeMillis())
        .putString("${source.name}_sync_msg", lastResult)
        .apply()
}

/**
 * Records no time of its own. It only passes the source name to
 * WebSyncSessionKeeper.backupCookiesFromWebView, which stores the WebView cookies under that key.
 */
private fun saveCookieLoginTime(context: Context, source: WebSyncSource) {
    WebSyncSessionKeeper.backupCookiesFromWebView(context, source.name)
}

/**
 * Session state is judged by WebSyncSessionKeeper using the source name as key and the source's
 * cookieDomain, not by the sync metadata kept in this file.
 */
private fun hasActiveSessionCookie(context: Context, source: WebSyncSource): Boolean {
    return WebSyncSessionKeeper.hasActiveSession(context, source.name, source.cookieDomain)
}

/**
 * Formats a saved sync time for display. A value of 0 or less, which matches the 0 default of the
 * sync time key, shows a fixed placeholder instead of a time.
 */
private fun formatSyncTimestamp(ms: Long): String {
    if (ms <= 0L) return "기록 없음"
    // The pattern gives month/day and 24-hour time without a year, using Korean locale and the
    // device's default time zone. A new formatter is built on each call, so no formatter instance
    // is shared between threads.
    return SimpleDateFormat("MM/dd HH:mm", Locale.KOREA).format(Date(ms))
}

/*
 * Hosts the car book web-sync screen as a full-width dialog, keeping all of its state here and
 * passing it down to carBookSheetContent. Some initial values come from SharedPreferences, and the
 * rest live in remembered Compose state for as long as the sheet is composed. Setting
 * loginModalSource opens the login cookie modal. When the modal captures data, it applies the
 * extracted JSON, saves the sync meta, may start TeslaMate enrichment, bumps refreshTick and can
 * start a background EV sync. Two boolean flags control the add-keyword dialog and the payment app
 * picker.
 */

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
                // The saved login is kept alive by the periodic direct keep-alive.
                scheduleWebSyncKeepAlive(context)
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
            confirmButton = { AddKeywordButton(carBookRepository, context, newKeyword, showAddKeywordDialog) },
            dismissButton = { CancelKeywordButton(showAddKeywordDialog) },
            title = { keywordTitleContent() },
            text = { KeywordInputColumn(newKeyword) },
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

/*
 * Builds the state for the web-sync sheet by collecting the car book state, settings and TeslaMate
 * snapshot as Compose state, alongside local flags for login, background sync and dialogs. After a
 * Naver Pay or EV or KR extraction, the enrichment helper fetches TeslaMate charges in a coroutine
 * and merges them into existing records. When records change, it saves a sync message, shows a
 * toast and bumps refreshTick.
 */

// Passes the repository and current odometer value to applyExtractedWebSyncJson and returns
// its string result unchanged.
private fun applyExtractedJson(carBookRepository: CarBookRepository, currentOdoKm: Int?, source: WebSyncSource, rawJson: String): String =
    applyExtractedWebSyncJson(carBookRepository, currentOdoKm, source, rawJson)

// ★ EV or KR 또는 네이버페이 추출 후 TeslaMate 가 연결되어 있으면
//   기존 충전 기록의 충전량·충전소·주행거리를 TeslaMate 충전 내역으로 자동 보강.
private fun triggerTeslaMateEnrichmentIfEnabled(
    scope: CoroutineScope, settingsState: State<AppSettings>, container: AppContainer, carBookRepository: CarBookRepository,
    context: Context, refreshTick: MutableIntState, source: WebSyncSource, baseMsg: String,
) {
    val settings = settingsState.value
    // Only these two sources trigger enrichment; any other source returns before any network
    // call.
    if (source != WebSyncSource.NAVER_PAY && source != WebSyncSource.EV_OR_KR) return
    // Settings are read when this is called, so a later settings change does not affect a
    // fetch already launched.
    if (!(settings.teslaMateEnabled && settings.teslaMateBaseUrl.isNotBlank())) return
    // The composition-bound scope cancels this work if the sheet leaves composition.
    scope.launch {
        val result = container.teslaMateRepository.apiClient.fetchAllCharges(
            settings.teslaMateBaseUrl.trim(),
            settings.teslaMateApiToken.trim(),
            settings.teslaMateCarId,
            4,
        )
        // A failed fetch ends the coroutine quietly, with no toast and no saved meta.
        val charges = result.getOrNull() ?: return@launch
        val enriched = carBookRepository.enrichExistingChargesWithTeslaMate(charges)
        // When zero records are enriched, the meta, toast and refresh counter all stay
        // untouched.
        if (enriched > 0) {
            // For example, 3 enriched records appends a TeslaMate 3건 note to baseMsg.
            val msg = "$baseMsg · TeslaMate ${enriched}건(충전량·충전소·주행거리) 자동 보강"
            saveSyncMeta(context, source, msg)
            Toast.makeText(context,
                "TeslaMate 연동으로 ${enriched}건의 충전량·충전소·주행거리를 자동 반영했습니다.",
                Toast.LENGTH_LONG).show()
            // Changing this state value makes readers of refreshTick recompose after the save.
            refreshTick.intValue += 1
        }
    }
}

/*
 * Handlers and state accessors for a car-book web sync sheet, each working on Compose state
 * holders passed in by the caller rather than on fields of its own. Most actions change state,
 * sometimes persist it to SharedPreferences or the secure vault, and then increment refreshTick.
 * Sync requests go either to TeslaMate or to a cookie-based web source. A web source must pass
 * three checks in order: no background collection is already running, the source is connected, and
 * the manual cooldown has expired. A finished background collection is applied to the repository
 * and recorded, and then bgSyncSource is cleared, which lets the next web sync start.
 */

/**
 * Opens the system notification-listener settings. FLAG_ACTIVITY_NEW_TASK is required when the
 * context is not an Activity.
 */
private fun onOpenNotificationListenerSettings(context: Context, refreshTick: MutableIntState) {
    // Settings screen may be missing on some devices; failures are ignored
    runCatching {
        context.startActivity(
            Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
    // The tick is incremented even when startActivity throws, so the caller re-reads listener
    // status after every tap.
    setRefreshTick(refreshTick, getRefreshTick(refreshTick) + 1)
}
/**
 * Updates the in-memory toggle first and then persists it, so the UI reflects the change without
 * waiting for the asynchronous apply().
 */
private fun onAutoDailyEnabledChange(prefs: SharedPreferences, autoDailyEnabled: MutableState<Boolean>, checked: Boolean) {
    setAutoDailyEnabled(autoDailyEnabled, checked)
    prefs.edit().putBoolean("auto_daily_sync_enabled", checked).apply()
}
/**
 * Stores the hour exactly as given, and no range check happens here.
 */
private fun onAutoDailyHourSelect(hour: Int, prefs: SharedPreferences, autoDailyHour: MutableIntState) {
    setAutoDailyHour(autoDailyHour, hour)
    prefs.edit().putInt("auto_daily_sync_hour", hour).apply()
}
private fun setVaultEditSource(vaultEditSource: MutableState<WebSyncSource?>, source: WebSyncSource?) {
    vaultEditSource.value = source
}
private fun getVaultEditSource(vaultEditSource: MutableState<WebSyncSource?>): WebSyncSource? {
    return vaultEditSource.value
}
private fun getSuperchargerSyncing(superchargerSyncing: MutableState<Boolean>): Boolean {
    return superchargerSyncing.value
}
private fun setSuperchargerSyncing(superchargerSyncing: MutableState<Boolean>, z: Boolean) {
    superchargerSyncing.value = z
}
/**
 * Fire-and-forget launch. The superchargerSyncing holder is handed to superchargerSync, which owns
 * it from then on.
 */
private fun onSuperchargerSyncClick(
    scope: kotlinx.coroutines.CoroutineScope,
    superchargerSyncing: androidx.compose.runtime.MutableState<Boolean>,
    container: AppContainer,
    carBookRepository: kr.velvabex.cluster.carbook.CarBookRepository,
    prefs: android.content.SharedPreferences,
    context: android.content.Context,
    refreshTick: androidx.compose.runtime.MutableIntState
) {
    scope.launch { importSuperchargerHistory(superchargerSyncing, container, carBookRepository, prefs, context, refreshTick) }
}
private fun onLoginModalSourceSelect(src: WebSyncSource, loginModalSource: androidx.compose.runtime.MutableState<WebSyncSource?>) {
    setLoginModalSource(loginModalSource, src)
}
/**
 * TeslaMate requests check only the settings. Web-source requests go through the
 * running-collection, login and cooldown checks, and each rejection ends with a toast.
 */
private fun onSyncRequested(
    isTm: Boolean, context: android.content.Context, scope: kotlinx.coroutines.CoroutineScope,
    connected: Boolean, src: WebSyncSource, settings: androidx.compose.runtime.State<AppSettings>,
    container: AppContainer, isTeslaMateSyncing: androidx.compose.runtime.MutableState<Boolean>,
    carBookRepository: kr.velvabex.cluster.carbook.CarBookRepository, refreshTick: androidx.compose.runtime.MutableIntState,
    bgSyncSource: androidx.compose.runtime.MutableState<WebSyncSource?>, loginModalSource: androidx.compose.runtime.MutableState<WebSyncSource?>,
    currentOdoKm: Int?, carBookState: androidx.compose.runtime.State<CarBookState>
) {
    if (isTm) {
        // TeslaMate needs both the enabled flag and a non-blank base URL. If either is missing,
        // the user is pointed to the advanced integration settings and nothing is launched.
        if (!settingsValue(settings).teslaMateEnabled || settingsValue(settings).teslaMateBaseUrl.isBlank()) {
            android.widget.Toast.makeText(context, "설정 > 고급 연동에서 TeslaMate 주소와 토큰을 먼저 입력해 주세요.", android.widget.Toast.LENGTH_LONG).show(); return
        }
        scope.launch { syncTeslaMateCharges(container, context, isTeslaMateSyncing, settings, carBookRepository, refreshTick) }
    } else {
        // A non-null bgSyncSource means a collection is in flight, so only one web source is
        // collected at a time whichever source was tapped.
        if (getBgSyncSource(bgSyncSource) != null) {
            val curr = getBgSyncSource(bgSyncSource)
            android.widget.Toast.makeText(context, "현재 ${curr?.label} 수집이 진행 중입니다. 잠시 후 다시 눌러 주세요.", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            if (!connected) {
                android.widget.Toast.makeText(context, "먼저 [로그인 연동]을 1회 진행해 쿠키를 저장해 주세요.", android.widget.Toast.LENGTH_SHORT).show()
                // Without saved cookies, the login modal opens for this source instead of syncing.
                setLoginModalSource(loginModalSource, src)
            } else {
                val remainMs = remainingManualSyncCooldownMs(context, src)
                if (remainMs > 0L) {
                    // Remaining cooldown rounded up to whole seconds
                    val totalSec = ((remainMs + 999L) / 1000L).toInt()
                    val m = totalSec / 60
                    val s = totalSec % 60
                    val timeStr = if (m > 0) "${m}분 ${s}초" else "${s}초"
                    android.widget.Toast.makeText(
                        context,
                        "방금 수집을 완료했습니다. 계정 보호를 위해 $timeStr 뒤에 다시 조회해 주세요.",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                } else {
                    // backgroundSync receives bgSyncSource so that it can mark this source as in
                    // flight.
                    scope.launch { applyDirectWebSyncJson(src, carBookRepository, currentOdoKm, context, carBookState, refreshTick, bgSyncSource) }
                }
            }
        }
    }
}
private fun onVaultEditSourceSelect(src: WebSyncSource, vaultEditSource: androidx.compose.runtime.MutableState<WebSyncSource?>) {
    setVaultEditSource(vaultEditSource, src)
}
private fun getIdInput(idInput: androidx.compose.runtime.MutableState<String>): String {
    return idInput.value
}
private fun setIdInput(idInput: androidx.compose.runtime.MutableState<String>, s: String) {
    idInput.value = s
}
private fun getPwInput(pwInput: androidx.compose.runtime.MutableState<String>): String {
    return pwInput.value
}
private fun setPwInput(pwInput: androidx.compose.runtime.MutableState<String>, s: String) {
    pwInput.value = s
}
private fun onSaveCredential(
    context: android.content.Context, editSrc: WebSyncSource, idInput: androidx.compose.runtime.MutableState<String>,
    pwInput: androidx.compose.runtime.MutableState<String>, refreshTick: androidx.compose.runtime.MutableIntState,
    vaultEditSource: androidx.compose.runtime.MutableState<WebSyncSource?>
) {
    // A credential is saved only when both fields are non-blank. Otherwise nothing is stored and
    // no toast appears.
    if (getIdInput(idInput).isNotBlank() && getPwInput(pwInput).isNotBlank()) {
        WebSyncSecureVault.saveCredential(context, editSrc, getIdInput(idInput), getPwInput(pwInput))
        android.widget.Toast.makeText(context, "내 폰 보안 저장소에 암호화 저장되었습니다.", android.widget.Toast.LENGTH_SHORT).show()
        setRefreshTick(refreshTick, getRefreshTick(refreshTick) + 1)
    }
    // The editor closes in every case, including when the input was blank and nothing was saved.
    setVaultEditSource(vaultEditSource, null)
}
/**
 * Runs after a background collection returns its raw JSON text for activeBg.
 */
private fun onBackgroundSyncResult(
    activeBg: WebSyncSource, context: android.content.Context, carBookRepository: kr.velvabex.cluster.carbook.CarBookRepository,
    currentOdoKm: Int?, scope: kotlinx.coroutines.CoroutineScope, settings: androidx.compose.runtime.State<AppSettings>,
    container: AppContainer, refreshTick: androidx.compose.runtime.MutableIntState,
    bgSyncSource: androidx.compose.runtime.MutableState<WebSyncSource?>, raw: String
) {
    // The message from applying the JSON is both saved as the source's sync metadata and shown to
    // the user.
    val msg = applyExtractedJson(carBookRepository, currentOdoKm, activeBg, raw); saveSyncMeta(context, activeBg, msg)
    android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show()
    // The same message goes to the TeslaMate enrichment step, which runs only if that integration
    // is enabled.
    triggerTeslaMateEnrichmentIfEnabled(scope, settings, container, carBookRepository, context, refreshTick, activeBg, msg)
    // Clearing bgSyncSource comes last and releases the in-flight check in onSyncRequested. The
    // tick increment makes the caller reload the updated data.
    setBgSyncSource(bgSyncSource, null); setRefreshTick(refreshTick, getRefreshTick(refreshTick) + 1)
}
/**
 * Plain accessors for the keyword draft, following the same pattern as the id and password inputs.
 */
private fun getNewKeyword(newKeyword: MutableState<String>): String {
    return newKeyword.value
}
private fun setNewKeyword(newKeyword: MutableState<String>, s: String) {
    newKeyword.value = s
}

/*
 * Lets the user type a keyword that Naver Pay merchant names are matched against, and confirm or
 * cancel it, as pieces of an add-keyword dialog. KeywordInputColumn writes the typed text into a
 * caller-owned MutableState, and AddKeywordButton reads that state when clicked. Both buttons
 * close the dialog by setting a second caller-owned Boolean state to false. The caller must pass
 * the same text state to the input column and the add button, or the button will not see what the
 * user typed.
 */

@Composable
private fun KeywordInputColumn(newKeyword: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "네이버페이 결제내역 가맹점명에 포함될 단어를 입력하세요.\n예: 한국전기차협회, 채비, 환경부, 플러그링크, 차지비",
            color = TeslaOem.textSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )

        // Every edit is written back into the shared state, so the add button reads the latest
        // text without keeping its own copy.
        OutlinedTextField(
            value = newKeyword.value,
            onValueChange = { newKeyword.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("예: 채비", color = TeslaOem.textDim) },
            singleLine = true,
            colors = teslaTextFieldColors()
        )
    }
}

@Composable
private fun AddKeywordButton(
    carBookRepository: CarBookRepository,
    context: Context,
    newKeyword: MutableState<String>,
    showAddKeywordDialog: MutableState<Boolean>
) {
    // Blank input is ignored; otherwise the keyword is saved and the dialog closes.
    val onClick = remember(carBookRepository, context) {
        {
            // Surrounding spaces are dropped, so "  채비 " is stored as "채비", and input of only
            // spaces becomes empty.
            val kw = newKeyword.value.trim()
            if (kw.isNotEmpty()) {
                carBookRepository.addNaverPayMatchKeyword(kw)
                Toast.makeText(context, "'$kw' 단어가 추가되었습니다.", Toast.LENGTH_SHORT).show()
                showAddKeywordDialog.value = false
            }
        }
    }

    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = TeslaOem.blue)
    ) {
        Text("단어 추가", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun CancelKeywordButton(
    showAddKeywordDialog: MutableState<Boolean>
) {
    // The lambda is remembered with no keys, so the same one is kept across recompositions.
    val onClick = remember {
        {
            showAddKeywordDialog.value = false
        }
    }

    TextButton(
        onClick = onClick
    ) {
        Text("취소", fontSize = 13.sp)
    }
}

/*
 * Lets the user pick package names in a dialog with two tabs: a preset list from
 * PaymentNotificationParser.PRESET_PAYMENT_APPS and every launcher app on the device. Installed
 * apps are queried once into a package-to-label map, and both row lists are built from it. The
 * search query then narrows the list the active tab shows. The caller owns the selection: the
 * dialog only reads selectedPackages and reports clicks through onTogglePackage, so checkboxes and
 * the count change only when the caller passes back an updated set.
 */

/**
 * The confirm button, a tap outside and back all call onDismiss, and no path discards toggles,
 * since each toggle has already been reported to the caller.
 */
@Composable
private fun PaymentAppPickerDialog(
    selectedPackages: Set<String>,
    onTogglePackage: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    var searchQuery by remember { mutableStateOf("") }
    // Tab 0 shows the preset rows; any other value shows the installed rows.
    var activeTab by remember { mutableIntStateOf(0) }

    // Launcher apps installed on the device (package name -> label), excluding this app.
    val installedApps = remember {
        val packageManager = context.packageManager
        val intent = Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER")
        // If the query throws, the map is empty instead of crashing, so the dialog still opens and
        // every preset shows as not installed.
        runCatching { packageManager.queryIntentActivities(intent, 0) }
            .getOrElse { emptyList() }
            .mapNotNull { info ->
                val packageName = info.activityInfo?.packageName?.trim() ?: ""
                // Entries without a package name and this app's own package are dropped. A package
                // with several launcher activities yields several entries, and the later
                // distinctBy keeps the first.
                if (packageName.isBlank() || packageName == context.packageName) {
                    null
                } else {
                    // If loading the label throws or gives a blank string, the row shows the
                    // package name as its label.
                    val label = runCatching { info.loadLabel(packageManager)?.toString()?.trim() ?: "" }
                        .getOrDefault("")
                    packageName to label.ifBlank { packageName }
                }
            }
            .distinctBy { it.first }
            .toMap()
    }

    // Preset payment apps: installed first, then by category and label.
    val presetRows = remember(installedApps) {
        // An installed preset shows the device's label, otherwise the preset's own label. Sorting
        // descending on installed puts true before false, then ties are ordered by category and
        // label.
        PaymentNotificationParser.PRESET_PAYMENT_APPS.map { preset ->
            val installed = installedApps.containsKey(preset.packageName)
            PaymentPickerRow(
                preset.packageName,
                installedApps[preset.packageName] ?: preset.label,
                preset.category,
                installed,
            )
        }.sortedWith(
            compareByDescending<PaymentPickerRow> { it.installed }
                .thenBy { it.category }
                .thenBy { it.label }
        )
    }

    // Every installed app: selected first, then by label.
    val allInstalledRows = remember(installedApps) {
        // Installed apps that are also presets keep the preset's category, and the rest get the
        // "설치된 앱" category, so a category search matches every row.
        val presetCategories = PaymentNotificationParser.PRESET_PAYMENT_APPS.associate { it.packageName to it.category }
        installedApps.map { (packageName, label) ->
            PaymentPickerRow(packageName, label, presetCategories[packageName] ?: "설치된 앱", true)
        }.sortedWith(
            compareByDescending<PaymentPickerRow> { selectedPackages.contains(it.packageName) }
                .thenBy { it.label }
        )
    }

    // Both the query and each searched field are lowercased with Locale.ROOT, so matching does not
    // depend on the device locale; for example " Pay " becomes "pay" and matches any label,
    // package or category containing it.
    val q = searchQuery.trim().lowercase(Locale.ROOT)
    // A blank query shows the whole list of the active tab unfiltered.
    val visibleRows = remember(activeTab, q, presetRows, allInstalledRows) {
        val rows = if (activeTab == 0) presetRows else allInstalledRows
        if (q.isBlank()) {
            rows
        } else {
            rows.filter { row ->
                row.label.lowercase(Locale.ROOT).contains(q) ||
                    row.packageName.lowercase(Locale.ROOT).contains(q) ||
                    row.category.lowercase(Locale.ROOT).contains(q)
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The count covers the whole selection, including packages hidden by the search or
                // not installed.
                Text("완료 · ${selectedPackages.size}개 선택됨")
            }
        },
        title = { Text("결제 앱 목록") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { activeTab = 0 }) {
                        Text("결제 앱", color = if (activeTab == 0) Color.White else Color.White.copy(alpha = 0.52f))
                    }
                    TextButton(onClick = { activeTab = 1 }) {
                        // This is the number of distinct launcher packages, not counting this app.
                        Text(
                            "설치된 앱 ${installedApps.size}개",
                            color = if (activeTab == 1) Color.White else Color.White.copy(alpha = 0.52f),
                        )
                    }
                }
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    singleLine = true,
                    placeholder = { Text("앱 이름, 패키지, 분류 검색") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The height cap makes the list scroll inside the dialog instead of stretching it.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(visibleRows) { row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onTogglePackage(row.packageName) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = selectedPackages.contains(row.packageName),
                                onCheckedChange = { onTogglePackage(row.packageName) },
                            )
                            // The weight gives the text column all the width the checkbox leaves.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(row.label, color = Color.White, fontSize = 14.sp)
                                Text(
                                    "${row.category} · ${row.packageName}",
                                    color = Color.White.copy(alpha = 0.52f),
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }
        },
        containerColor = TeslaOem.Surface,
    )
}

/*
 * Renders a two-tab package picker whose state is entirely hoisted to the caller. The tab index
 * and search text live in the passed MutableIntState and MutableState and are read and written
 * only through the helper functions. The list shows visibleRows exactly as given; no filtering by
 * tab or query happens in this code. A row's checked look comes from selectedPackages, and every
 * tap is reported outward through onTogglePackage, so the display changes only after the caller
 * updates that set.
 */

// Composable content of the payment app picker: the tab row, the search field and the list
// of payment app packages.
// Declared elsewhere in this file:
//   private fun paymentAppPickerSearchText(searchQuery: MutableState<String>): String
//   private fun setPaymentAppPickerSearchText(searchQuery: MutableState<String>, s: String)
//   private fun paymentAppPickerSelectedTab(activeTab: MutableIntState): Int
//   private fun selectPaymentAppTab(idx: Int, activeTab: MutableIntState)
//   private fun togglePaymentAppPackage(onTogglePackage: (String) -> Unit, row: PaymentPickerRow)
//   private fun togglePaymentAppPackageChecked(onTogglePackage: (String) -> Unit, row: PaymentPickerRow, checked: Boolean)

@Composable
private fun paymentAppPickerContent(
    installedApps: Map<String, *>,
    activeTab: androidx.compose.runtime.MutableIntState,
    searchQuery: MutableState<String>,
    visibleRows: List<PaymentPickerRow>,
    selectedPackages: Set<String>,
    onTogglePackage: (String) -> Unit,
) {
    // The outer column stacks the tab row, the search field and the scrolling list with 8dp
    // between each.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A tab's index is its position in this list, so the first title is tab 0 and the
            // second is tab 1. Only installedApps.size is used, so a map with 42 entries puts (42)
            // in the second title and its values are never read.
            val tabs = listOf("추천 카드·충전사", "설치된 전체 앱 (${installedApps.size})")
            tabs.forEachIndexed { idx, title ->
                val selected = paymentAppPickerSelectedTab(activeTab) == idx
                // With weight(1f) the two tabs split the row width equally. Clip comes before
                // background so the fill follows the rounded corners. Clickable sits before
                // padding, so the padded area is part of the tap target.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) TeslaOem.blue.copy(alpha = 0.2f) else TeslaOem.canvasBg)
                            .border(1.dp, if (selected) TeslaOem.blue else TeslaOem.border, RoundedCornerShape(8.dp))
                            .clickable { onPaymentAppPickerTabClick(idx, activeTab) }
                            .padding(vertical = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        title,
                        color = if (selected) TeslaOem.blueText else TeslaOem.textSecondary,
                        fontSize = 11.5.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }

        // The field keeps no text of its own. It shows whatever the helper reads from searchQuery
        // and writes every edit back through the setter helper.
        OutlinedTextField(
            value = paymentAppPickerSearchText(searchQuery),
            onValueChange = { setPaymentAppPickerSearchText(searchQuery, it) },
            placeholder = { Text("카드사·앱명·패키지", fontSize = 11.sp) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = teslaTextFieldColors(),
        )

        // The list has a fixed 300dp height and scrolls inside it. Because this is a plain Column
        // and not a lazy list, every row in visibleRows is composed at once.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An empty visibleRows shows a single message in place of any rows.
            if (visibleRows.isEmpty()) {
                Text(
                    "검색 결과가 없습니다.",
                    color = TeslaOem.textMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            } else {
                visibleRows.forEach { row ->
                    val selected = row.packageName in selectedPackages
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (selected) {
                                        ClusterColors.emerald.copy(alpha = 0.12f)
                                    } else {
                                        TeslaOem.canvasBg
                                    },
                                )
                                .border(
                                    1.dp,
                                    if (selected) ClusterColors.emerald.copy(alpha = 0.5f) else TeslaOem.border,
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable { onPaymentAppPickerRowClick(onTogglePackage, row) }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Checked and unchecked colors are set here, while the row's emerald
                        // background and border separately mark the same selected state.
                        Checkbox(
                            checked = selected,
                            onCheckedChange = { checked ->
                                onPaymentAppPickerCheckedChange(onTogglePackage, row, checked)
                            },
                            colors =
                                CheckboxDefaults.colors(
                                    checkedColor = ClusterColors.emerald,
                                    uncheckedColor = TeslaOem.textMuted,
                                ),
                        )
                        // weight(1f) gives the text column all the width left after the checkbox,
                        // so long labels do not push the row wider.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    row.label,
                                    color = TeslaOem.textPrimary,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // The installed badge shows only on the first tab and only for
                                // rows whose installed flag is set. On the second tab it never
                                // appears.
                                if (row.installed && paymentAppPickerSelectedTab(activeTab) == 0) {
                                    Text(
                                        "설치됨",
                                        color = ClusterColors.emerald,
                                        fontSize = 9.5.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                            // The second line joins category and package name with a dot separator
                            // and is capped at one line, so long package names are cut off.
                            Text(
                                "${row.category} · ${row.packageName}",
                                color = TeslaOem.textMuted,
                                fontSize = 10.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Event handlers and a completion button for a payment app picker. Tab clicks pass their index on.
 * Row clicks and checkbox changes both send the row's package name to a toggle callback from the
 * caller. The button dismisses the picker and shows how many packages are selected.
 */

// Selects the tab at the given index in the payment app picker.
private fun onPaymentAppPickerTabClick(idx: Int, activeTab: MutableIntState) {
    // Arguments are passed in the reverse order from this function's parameters.
    setPaymentAppPickerSelectedTab(activeTab, idx)
}

/**
 * Row-click counterpart of the checkbox handler below; both send the same package name to the
 * toggle callback.
 */
private fun onPaymentAppPickerRowClick(onTogglePackage: (String) -> Unit, row: PaymentPickerRow) {
    onTogglePackage(row.packageName)
}

// Checkbox change handler; the new checked state is ignored and the package is toggled.
private fun onPaymentAppPickerCheckedChange(
    onTogglePackage: (String) -> Unit,
    row: PaymentPickerRow,
    checked: Boolean,
) {
    onTogglePackage(row.packageName)
}

@Composable
private fun paymentAppPickerDoneButton(onDismiss: () -> Unit, selectedPackages: Set<String>) {
    // The label's count is the set's size, so three selected packages show 3.
    Button(
        onClick = onDismiss,
        colors = ButtonDefaults.buttonColors(containerColor = TeslaOem.Blue),
    ) { Text("완료 (${selectedPackages.size}개)") }
}

/*
 * Turns a JSON array scraped from a payment web page into car-book entries, with one branch per
 * WebSyncSource. The HIPASS branch collects toll rows into one batch and hands it to
 * importHiPassItems, which does its own duplicate counting. The NAVER_PAY and EV_OR_KR branches
 * take each row and match it against existing charging records by end time and day. A matched row
 * is merged into that record, and an unmatched one becomes a new record, both through
 * addChargingRecord. Every branch returns a Korean summary line for display.
 */

// Applies the extracted web-sync JSON of one source to the car book and returns a summary line.
internal fun applyExtractedWebSyncJson(carBookRepository: kr.velvabex.cluster.carbook.CarBookRepository, currentOdoKm: Int?, source: WebSyncSource, rawJson: String): String {
    val clean = decodeJsString(rawJson)
    // Any parse failure, including a payload that is not an array, becomes null and gives the same
    // message as an empty array, so the caller cannot tell malformed input from no input.
    val array = try { org.json.JSONArray(clean) } catch (e: Throwable) { null } ?: return "수집된 내역이 없습니다. 세션이 만료되었다면 [로그인 / 쿠키 갱신]을 눌러 주세요."

    if (array.length() == 0) return "수집된 내역이 없습니다. 세션이 만료되었다면 [로그인 / 쿠키 갱신]을 눌러 주세요."

    when (source) {
        WebSyncSource.HIPASS -> {
            val items = mutableListOf<kr.velvabex.cluster.carbook.HiPassCsvItem>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val amount = obj.optLong("amount", 0)
                // Rows with a missing, zero or negative amount are dropped silently.
                if (amount > 0) {
                    val dateStr = obj.optString("date", "")
                    val epoch = parseFlexibleKoreanDateMs(dateStr)
                    var place = obj.optString("place", "하이패스")
                    if (place.isBlank()) place = "하이패스"
                    // A place of "서울TG" gives the label "하이패스 (서울TG)". A blank or default place
                    // gives "하이패스 통행료".
                    val label = if (place == "하이패스") "하이패스 통행료" else "하이패스 ($place)"
                    items.add(kr.velvabex.cluster.carbook.HiPassCsvItem(epoch, label, place, amount))
                }
            }
            val result = carBookRepository.importHiPassItems(items)
            // result.first is reported as the number registered and result.second as the number of
            // duplicates excluded.
            return "하이패스 ${result.first}건 자동 등록 (중복 ${result.second}건 제외)"
        }

        WebSyncSource.NAVER_PAY -> {
            var matchCount = 0
            var newCount = 0
            // This snapshot is read once before the loop. A matched record is replaced in it, so a
            // later row sees that update, while records added for earlier rows are not seen when
            // later rows are matched or checked for duplicates.
            val currentRecords = carBookRepository.state.value.chargingRecords.toMutableList()

            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val amount = obj.optLong("amount", 0)
                if (amount <= 0) continue

                val title = obj.optString("title", "전기차 충전")
                val dateStr = obj.optString("date", "")
                val epoch = parseFlexibleKoreanDateMs(dateStr)

                // A session that ended within 90 minutes, or an unpriced one on the same day
                val targetRecord = currentRecords.find { record ->
                    val diff = kotlin.math.abs(record.endedAtMs - epoch)
                    // 90 minutes is 5,400,000 ms. find returns the first record in list order that
                    // passes either test, not the closest one. The same-day test uses the device's
                    // default time zone.
                    diff <= 90 * 60 * 1000 || 
                    (Instant.ofEpochMilli(record.endedAtMs).atZone(ZoneId.systemDefault()).toLocalDate() == Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDate() && record.costWon == 0L)
                }

                if (targetRecord != null) {
                    // For example, 15,000 won over 30.0 kWh gives 500 won/kWh. Below 0.5 kWh the
                    // stored unit price is kept instead of dividing by a tiny figure.
                    val unitPrice = if (targetRecord.energyAddedKwh >= 0.5) (amount / targetRecord.energyAddedKwh).roundToInt() else targetRecord.unitPriceWon
                    val updated = targetRecord.copy(
                        costWon = amount,
                        unitPriceWon = unitPrice,
                        memo = targetRecord.memo.ifBlank { "네이버페이 실결제 자동 매칭" },
                        stationRawAddress = "네이버페이 ($title)"
                    )
                    // The copy keeps the matched record's id, while the cost, unit price and raw
                    // address come from the payment row.
                    currentRecords[currentRecords.indexOf(targetRecord)] = updated
                    carBookRepository.addChargingRecord(updated)
                    matchCount++
                } else {
                    // With no match, a record ending within 10 minutes and carrying the exact same
                    // amount is treated as this payment already recorded.
                    val isDuplicate = currentRecords.any { record ->
                        kotlin.math.abs(record.endedAtMs - epoch) <= 10 * 60 * 1000 && record.costWon == amount
                    }
                    if (!isDuplicate) {
                        // The id epoch + i keeps two rows with the same timestamp distinct within
                        // one run. The current odometer is attached only when the payment is
                        // within 24 hours of now. Energy is 0 because the payment row carries no
                        // kWh.
                        val newRecord = kr.velvabex.cluster.carbook.ChargingRecord(
                            id = epoch + i,
                            startedAtMs = epoch,
                            endedAtMs = epoch,
                            stationName = title.take(28),
                            chargeType = kr.velvabex.cluster.carbook.ChargeType.DC_FAST,
                            energyAddedKwh = 0.0,
                            costWon = amount,
                            odometerKm = if (kotlin.math.abs(System.currentTimeMillis() - epoch) <= 24 * 60 * 60 * 1000) currentOdoKm else null,
                            source = RecordSource.NOTI_AUTO,
                            memo = "네이버페이 충전 결제 자동 수집",
                            stationRawAddress = "네이버페이"
                        )
                        carBookRepository.addChargingRecord(newRecord)
                        newCount++
                    }
                }
            }
            return "충전 ${matchCount}건 금액 매칭 · 신규 ${newCount}건 등록"
        }

        WebSyncSource.EV_OR_KR -> {
            var matchCount = 0
            var newCount = 0
            // This mutable copy is updated in place when a record is matched or added, so later
            // rows in the same array see earlier matches and new records.
            val currentRecords = carBookRepository.state.value.chargingRecords.toMutableList()

            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val amount = obj.optLong("amount", 0)
                val kwh = obj.optDouble("kwh", 0.0).coerceAtLeast(0.0)
                // A row is kept if it has a positive amount or more than 0.1 kWh, so energy-only
                // sessions still count.
                if (amount <= 0 && kwh <= 0.1) continue

                var station = obj.optString("station", "전기차 충전소")
                if (station.isBlank()) station = "전기차 충전소"
                
                var operator = obj.optString("operator", "환경부")
                if (operator.isBlank()) operator = "환경부"
                if (operator == "기후에너지환경부") operator = "환경부"

                val dateStr = obj.optString("date", "")
                // The start and end times each fall back to the plain date when their own field is
                // missing or blank.
                val start = obj.optString("startDate", dateStr).ifBlank { dateStr }
                val end = obj.optString("endDate", dateStr).ifBlank { dateStr }
                val startEpoch = parseFlexibleKoreanDateMs(start)
                val endEpoch = parseFlexibleKoreanDateMs(end)

                // Only sessions recorded over BLE are enriched with the card payment
                val targetIndex = currentRecords.indexOfFirst { record ->
                    if (record.source != RecordSource.BLE_AUTO) return@indexOfFirst false
                    val diff = kotlin.math.abs(record.endedAtMs - endEpoch)
                    // The fuzzy same-day match also accepts a priced record whose energy is within
                    // 2.5 kWh. For example, a record with 40.0 kWh and a row with 41.8 kWh on the
                    // same day match.
                    diff <= 90 * 60 * 1000 || 
                    (Instant.ofEpochMilli(record.endedAtMs).atZone(ZoneId.systemDefault()).toLocalDate() == Instant.ofEpochMilli(endEpoch).atZone(ZoneId.systemDefault()).toLocalDate() && (record.costWon == 0L || (kwh > 0.5 && kotlin.math.abs(record.energyAddedKwh - kwh) <= 2.5)))
                }

                if (targetIndex >= 0) {
                    val target = currentRecords[targetIndex]
                    // The BLE-measured energy is kept when it is at least 0.2 kWh. The card amount
                    // wins only when it is positive. For example, 18,000 won over 36.0 kWh gives
                    // 500 won/kWh.
                    val finalKwh = if (target.energyAddedKwh >= 0.2) target.energyAddedKwh else kwh
                    val finalCost = if (amount > 0) amount else target.costWon
                    val unitPrice = if (finalCost > 0 && finalKwh >= 0.5) (finalCost / finalKwh).roundToInt() else target.unitPriceWon
                    
                    // Placeholder or region-only station names are replaced by the card's station
                    // name. Any specific name already set is kept.
                    val isGeneric = target.stationName.isBlank() || target.stationName in listOf("급속 충전소", "완속 충전소", "충전소", "서울특별시", "경기도", "전기차 충전소")
                    
                    val updatedTarget = target.copy(
                        startedAtMs = if (startEpoch > 0) startEpoch else target.startedAtMs,
                        energyAddedKwh = finalKwh,
                        costWon = finalCost,
                        unitPriceWon = unitPrice,
                        operatorName = operator.take(24),
                        memo = "무공해차 누리집 실결제 자동 매칭",
                        stationName = if (isGeneric) station.take(30) else target.stationName,
                        stationRawAddress = "환경부 카드 ($operator)"
                    )
                    // The list is updated so that later rows cannot match this record a second
                    // time on the stale version.
                    currentRecords[targetIndex] = updatedTarget
                    carBookRepository.addChargingRecord(updatedTarget)
                    matchCount++
                } else {
                    // This duplicate test is tighter than in NAVER_PAY: within 5 minutes, the same
                    // amount and energy within 0.3 kWh.
                    val isDuplicate = currentRecords.any { record ->
                        kotlin.math.abs(record.endedAtMs - endEpoch) <= 5 * 60 * 1000 && record.costWon == amount && kotlin.math.abs(record.energyAddedKwh - kwh) <= 0.3
                    }
                    if (!isDuplicate) {
                        // When the amount or kWh is too small to divide, the fixed fallback 347 is
                        // stored as the unit price.
                        val unitPrice = if (amount > 0 && kwh >= 0.5) (amount / kwh).roundToInt() else 347
                        val newRecord = kr.velvabex.cluster.carbook.ChargingRecord(
                            id = endEpoch + i,
                            startedAtMs = startEpoch,
                            endedAtMs = endEpoch,
                            stationName = station.take(30),
                            chargeType = kr.velvabex.cluster.carbook.ChargeType.DC_FAST,
                            energyAddedKwh = kwh,
                            costWon = amount,
                            unitPriceWon = unitPrice,
                            odometerKm = if (kotlin.math.abs(System.currentTimeMillis() - endEpoch) <= 24 * 60 * 60 * 1000) currentOdoKm else null,
                            source = RecordSource.NOTI_AUTO,
                            memo = "무공해차 누리집 결제내역 자동 수집",
                            operatorName = operator.take(24),
                            stationRawAddress = "환경부 카드 ($operator)"
                        )
                        currentRecords.add(newRecord)
                        carBookRepository.addChargingRecord(newRecord)
                        newCount++
                    }
                }
            }
            // The total counts every row in the array, including the ones skipped, matched or
            // found to be duplicates.
            return "환경부 카드: 기존 충전 ${matchCount}건 매칭 · 신규 ${newCount}건 등록 (총 ${array.length()}건 조회)"
        }

        // The TESLAMATE branch does not read the array's rows and does not touch the repository.
        WebSyncSource.TESLAMATE -> return "TeslaMate 동기화 완료"
    }
}

/*
 * Runs a data sync by loading a source's page in an invisible, offscreen 430x900 dp WebView that
 * first gets the saved session cookies back, runs with JavaScript on, and exposes a bridge object
 * under the name "NaepyeonSync". The factory creates the shared mutable state once: the handled
 * flag, the hipass month windows and counters, the collected JSON arrays and the seen-key sets. It
 * passes the same references to the chrome client, the web view client, the bridge and the
 * timeout, so all of them read and change one state. The step functions push either the
 * month-by-month hipass search or the single EV/KR collect step. Each path ends through
 * finishWithRaw or abortExpiredSession, and only the first of them to run on the main thread has
 * any effect.
 */

@Composable
private fun HeadlessWebSyncWebView(
    source: WebSyncSource,
    matchKeywords: List<String>,
    onAuthExpired: () -> Unit,
    onSuccessRaw: (String) -> Unit,
) {
    // Holds the teardown closure built inside the factory. The DisposableEffect is set up before
    // the WebView exists, so it can only reach the view through this closure on dispose; if the
    // factory never ran, the value stays null and dispose does nothing.
    val cleanupRef = remember { mutableStateOf<(() -> Unit)?>(null) }
    DisposableEffect(Unit) {
        onDispose {
            cleanupRef.value?.invoke()
        }
    }
    // 화면 밖에 투명하게 띄운 WebView 로 동기화를 수행한다.
    AndroidView(
        factory = { ctx ->
            // 저장된 세션 쿠키를 WebView CookieManager 에 먼저 복원.
            WebSyncSessionKeeper.restoreCookiesToWebView(ctx, source.name)
            WebView(ctx).apply {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                cookieManager.setAcceptThirdPartyCookies(this, true)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                // 소스별 User-Agent 지정
                settings.userAgentString = WebSyncSessionKeeper.userAgentFor(source.name)

                // One-shot completion flag shared by every component. Once a finish, an abort or
                // the cleanup sets it, the step functions and every posted callback return without
                // acting.
                val handled = Ref.BooleanRef()

                // ── EV/KR 수집 상태 ──
                val evPageNo = Ref.IntRef()
                // EV/KR paging starts at page 1, and evJson and evSeenKeys start empty; all three
                // go to the bridge as its numbered-page (naver) holders.
                evPageNo.element = 1
                val evJson = JSONArray()
                val evSeenKeys = mutableSetOf<String>()

                // ── 하이패스 월별 조회 상태 ──
                val today = LocalDate.now()
                // 조회 시작일은 [오늘 - 2개월 + 1일] 로 고정.
                val hipassRangeStart = today.minusMonths(2L).plusDays(1L)
                // Example, with today as the 15th of month M: the range start is the 16th of M-2,
                // so the windows are [1st of M, 15th of M], then all of M-1, then [16th of M-2,
                // end of M-2], newest first.
                val hipassMonthWindows = mutableListOf<Pair<String, String>>()
                run {
                    var idx = 0
                    // 이번 달부터 2개월 전까지 월 단위 조회 구간 (최신 -> 과거 순서)
                    while (idx <= 2) {
                        val ym = YearMonth.from(today).minusMonths(idx.toLong())
                        val monthStart0 = ym.atDay(1)
                        val monthEnd0 = if (idx == 0) today else ym.atEndOfMonth()
                        // 시작일이 hipassRangeStart 보다 이전이면 hipassRangeStart 로 클램핑
                        val s0 = if (monthStart0.isBefore(hipassRangeStart)) hipassRangeStart else monthStart0
                        // Skips a window whose clamped start falls after its end. On the 31st, if
                        // M-2 has 30 days, minusMonths gives the 30th, so the range start is the
                        // 1st of M-1 and only two windows remain.
                        if (!s0.isAfter(monthEnd0)) {
                            hipassMonthWindows.add(Pair(s0.toString(), monthEnd0.toString()))
                        }
                        idx++
                    }
                }
                // Index into hipassMonthWindows; once it reaches the list size,
                // runHipassCurrentStep treats every window as done.
                val hipassWinIdx = Ref.IntRef()
                // 지연 실행된 추출이 최신 검색 트리거에 속하는지 확인하기 위한 토큰.
                val hipassActionToken = Ref.IntRef()
                // Together these mark the phase of the current window: search not yet triggered,
                // triggered and waiting to extract, or extracting.
                val hipassSearchTriggered = Ref.BooleanRef()
                val hipassExtracting = Ref.BooleanRef()
                val hipassPageInMonth = Ref.IntRef()
                hipassPageInMonth.element = 1
                val hipassTabPass = Ref.IntRef()
                val hipassCollected = JSONArray()
                val hipassSeenKeys = mutableSetOf<String>()

                // EV/KR 조회 기간: 최근 3개월.
                val evNow = LocalDate.now()
                // Example: on the 15th of month M, the EV/KR range runs from the 16th of M-3
                // through today, both written as ISO yyyy-MM-dd strings.
                val evThreeMonthsAgo = evNow.minusMonths(3L)
                val evStart = evThreeMonthsAgo.plusDays(1L)
                val evEnd = evNow
                val evDateRange = Pair(evStart.toString(), evEnd.toString())
                val evSearchTriggered = Ref.BooleanRef()

                // Main-looper handler, so the posted steps, the timeout and the finish and abort
                // posts all run on the thread that owns the WebView.
                val handler = Handler(Looper.getMainLooper())
                // Sets handled before anything else so that finish or abort posts already queued
                // become no-ops. runCatching swallows any exception from the teardown calls, so
                // disposal itself never throws.
                cleanupRef.value = {
                    handled.element = true
                    handler.removeCallbacksAndMessages(null)
                    runCatching {
                        removeJavascriptInterface("NaepyeonSync")
                        stopLoading()
                        loadUrl("about:blank")
                        destroy()
                    }
                }
                webChromeClient = HeadlessWebChromeClient(handler, handled, ctx, source, onAuthExpired)
                // The bridge gets the same Ref objects and collections that the web view client
                // and the timeout hold, so its changes are seen everywhere.
                addJavascriptInterface(
                    HeadlessWebSyncBridge(
                        handler, this, source, handled, ctx, onSuccessRaw, hipassSeenKeys, hipassCollected,
                        hipassPageInMonth, hipassExtracting, hipassActionToken = hipassActionToken, hipassWinIdx = hipassWinIdx,
                        hipassSearchTriggered = hipassSearchTriggered, hipassMonthWindows = hipassMonthWindows,
                        hipassTabPass = hipassTabPass, naverSeenKeys = evSeenKeys, naverCollected = evJson,
                        naverPage = evPageNo, onAuthExpired = onAuthExpired
                    ),
                    "NaepyeonSync"
                )
                // 42초 안에 끝나지 않으면 그때까지 모은 결과로 종료.
                handler.postDelayed({
                    // The timeout reports whatever has been gathered as a success. It prefers
                    // hipass rows if any exist and otherwise sends evJson, which may be an empty
                    // array.
                    if (!handled.element) {
                        val partial = if (hipassCollected.length() > 0) hipassCollected else evJson
                        finishWithRaw(handler, handled, ctx, source, onSuccessRaw, partial.toString())
                    }
                }, 42_000L)
                webViewClient = HeadlessWebViewClient(
                    handled, handler, source, hipassActionToken = hipassActionToken, matchKeywords = matchKeywords,
                    hipassWinIdx = hipassWinIdx, hipassMonthWindows = hipassMonthWindows, hipassCollected = hipassCollected,
                    hipassSearchTriggered = hipassSearchTriggered, hipassExtracting = hipassExtracting,
                    hipassPageInMonth = hipassPageInMonth, hipassTabPass = hipassTabPass, evSearchTriggered = evSearchTriggered,
                    evDateRange = evDateRange, ctx = ctx, onAuthExpired = onAuthExpired, onSuccessRaw = onSuccessRaw
                )
                // The loading starts only after all clients, the bridge and the timeout are wired,
                // so no callback can fire before its state exists.
                loadUrl(source.syncUrl)
            }
        },
        modifier = Modifier
            .requiredSize(430.dp, 900.dp)
            .offset(x = (-2000).dp)
            .alpha(0f)
    )
}

/**
 * Posts to the main thread, and the first post to run wins. It records "<source.name>_expired" as
 * true in the naepyeon_web_sync_meta preferences, then calls onAuthExpired; unlike finishWithRaw,
 * it does not back up cookies.
 */
internal fun abortExpiredSession(
    mainHandler: Handler,
    handled: Ref.BooleanRef,
    ctx: Context,
    source: WebSyncSource,
    onAuthExpired: () -> Unit
) {
    mainHandler.post {
        if (handled.element) return@post
        handled.element = true
        ctx.getSharedPreferences("naepyeon_web_sync_meta", Context.MODE_PRIVATE).edit()
            .putBoolean("${source.name}_expired", true).apply()
        onAuthExpired()
    }
}

/**
 * Posts to the main thread and does nothing if the sync is already handled. Otherwise it backs up
 * the WebView cookies for the source before handing over raw, so the session that worked is saved.
 */
internal fun finishWithRaw(
    mainHandler: Handler,
    handled: Ref.BooleanRef,
    ctx: Context,
    source: WebSyncSource,
    onSuccessRaw: (String) -> Unit,
    raw: String
) {
    mainHandler.post {
        if (handled.element) return@post
        handled.element = true
        WebSyncSessionKeeper.backupCookiesFromWebView(ctx, source.name)
        onSuccessRaw(raw)
    }
}

/**
 * Advances the hipass state machine by at most one action per call, so it is safe to call again.
 * Past the last window it finishes with hipassCollected; if no search has been triggered, it
 * triggers one; if no extraction is running, it starts one; otherwise it does nothing.
 */
internal fun runHipassCurrentStep(
    handled: Ref.BooleanRef,
    hipassWinIdx: Ref.IntRef,
    hipassMonthWindows: List<Pair<String, String>>,
    hipassCollected: JSONArray,
    hipassSearchTriggered: Ref.BooleanRef,
    hipassExtracting: Ref.BooleanRef,
    hipassPageInMonth: Ref.IntRef,
    hipassActionToken: Ref.IntRef,
    hipassTabPass: Ref.IntRef,
    mainHandler: Handler,
    ctx: Context,
    source: WebSyncSource,
    onSuccessRaw: (String) -> Unit,
    wv: WebView
) {
    if (handled.element) return
    if (hipassWinIdx.element >= hipassMonthWindows.size) {
        // 모든 구간을 돌았으면 수집 결과로 종료
        val s = hipassCollected.toString()
        finishWithRaw(mainHandler, handled, ctx, source, onSuccessRaw, s)
        return
    }
    // Phase 1 resets the page counter to 1 and clears the extracting flag for the new window
    // before it injects the search.
    if (!hipassSearchTriggered.element) {
        // 단계 1: 현재 윈도우의 탭/날짜로 검색 트리거 1회
        hipassSearchTriggered.element = true
        hipassExtracting.element = false
        hipassPageInMonth.element = 1
        val (sDash, eDash) = hipassMonthWindows[hipassWinIdx.element]
        // Bumps the token so that a delayed extraction queued by an earlier trigger sees a
        // mismatch and skips itself.
        hipassActionToken.element++
        val tokenAtTrigger = hipassActionToken.element // 단계 2 가 지연 후 플래그가 여전히 현 토큰인지 확인
        wv.evaluateJavascript(buildHipassSearchTriggerJs(sDash, eDash, hipassTabPass.element), null)
        // 검색 완료 대기 후 1페이지 추출 + 다음 페이지 클릭
        mainHandler.postDelayed({
            // 토큰이 그대로이고 아직 추출 전이면 추출 시작
            if (!handled.element && tokenAtTrigger == hipassActionToken.element && !hipassExtracting.element) {
                // Sets the flag before it injects the script, so a step call arriving during the
                // extraction cannot start a second one.
                hipassExtracting.element = true
                wv.evaluateJavascript(buildHipassExtractAndNextPageJs(hipassPageInMonth.element), null)
            }
        }, 2600L)
    } else if (!hipassExtracting.element) {
        // 단계 2: 추출 + 다음 페이지 클릭
        hipassExtracting.element = true
        // Phase 2 runs when a search is already triggered but no extraction is running, for
        // example when the 2.6 s delayed extraction has not yet fired.
        wv.evaluateJavascript(buildHipassExtractAndNextPageJs(hipassPageInMonth.element), null)
    }
}

/**
 * Runs once per sync: the first call injects the collect script for evDateRange, and any later
 * call, or any call after handled is set, does nothing.
 */
internal fun runEvOrKrCurrentStep(
    handled: Ref.BooleanRef,
    evSearchTriggered: Ref.BooleanRef,
    evDateRange: Pair<String, String>,
    wv: WebView
) {
    if (handled.element) return
    if (!evSearchTriggered.element) {
        // 첫 호출에서만 조회 기간으로 수집 JS 실행
        evSearchTriggered.element = true
        val (sDash, eDash) = evDateRange
        // The callback is null, so the script's return value is thrown away.
        wv.evaluateJavascript(buildEvOrKrAgGridCollectJs(sDash, eDash), null)
    }
}

/*
 * Shows a full-width dialog with a WebView for one WebSyncSource, where the user signs in and JSON
 * responses the page receives are collected and passed to onCookieSaved as a JSON array string.
 * After each page finishes on an allowed https origin, an injected script wraps fetch (for HIPASS
 * also XMLHttpRequest) so matching responses reach the "__cb" bridge, which timestamps them and
 * appends them to a per-source array. A bridge report, a main-frame load error or a matching
 * request URL each post a delayed delivery, and the shared hitFallbackScheduled flag lets only the
 * first one that runs deliver. The WebView is stopped and destroyed when the dialog leaves
 * composition.
 */

// Only https pages on the source's own domain may talk to the JS bridge.
internal fun isAllowedBridgeOrigin(webView: WebView, source: WebSyncSource, urlStr: String?): Boolean {
    // A null URL becomes an empty string, which parses to a Uri with no scheme and no host, so it
    // fails the https test below and returns false.
    val u = runCatching { Uri.parse(urlStr.orEmpty()) }.getOrNull() ?: return false
    if (!u.scheme.equals("https", ignoreCase = true)) return false
    // The host is lowercased so the suffix tests are case-insensitive; a missing host becomes
    // empty and matches no branch.
    val host = u.host?.lowercase().orEmpty()
    return when (source) {
        // Either the exact domain or a subdomain passes; the suffix includes the leading dot, so a
        // host that only ends in the same letters without the dot is rejected.
        WebSyncSource.HIPASS -> host == "hipass.co.kr" || host.endsWith(".hipass.co.kr")
        // For NAVER_PAY the subdomain test uses the wider parent domain, so any of its subdomains
        // passes, not only those under the pay host.
        WebSyncSource.NAVER_PAY -> host == "pay.naver.com" || host.endsWith(".naver.com")
        WebSyncSource.EV_OR_KR -> host == "ev.or.kr" || host.endsWith(".ev.or.kr")
        else -> false
    }
}

/**
 * Picks the array collected for the source and hands it, serialized, to
 * headlessWebSyncWebViewFinishWithRaw; sources with nothing collected get an empty JSON array.
 */
private fun headlessWebSyncWebViewCollected(
    handled: Ref.BooleanRef,
    source: WebSyncSource,
    hipassCollected: JSONArray,
    naverCollected: JSONArray,
    mainHandler: Handler,
    ctx: Context,
    onSuccessRaw: (String) -> Unit
) {
    // Returns at once when handled.element is already true, so later calls do nothing once the
    // flag is set.
    if (handled.element) return
    // Example: HIPASS with two collected items passes the two-item array text, HIPASS with none
    // falls to the else branch and passes "[]", and EV_OR_KR always gets "[]".
    when {
        source == WebSyncSource.HIPASS && hipassCollected.length() > 0 ->
            finishWithRaw(mainHandler, handled, ctx, source, onSuccessRaw, hipassCollected.toString())
        source == WebSyncSource.NAVER_PAY && naverCollected.length() > 0 ->
            finishWithRaw(mainHandler, handled, ctx, source, onSuccessRaw, naverCollected.toString())
        else ->
            finishWithRaw(mainHandler, handled, ctx, source, onSuccessRaw, "[]")
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// 웹 로그인 모달 (In-App WebView)
// ──────────────────────────────────────────────────────────────────────────────

@Composable
private fun LoginCookieModal(
    source: WebSyncSource,
    onCookieSaved: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the WebView built in the AndroidView factory (set through also) so onDispose can reach
    // it.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    // Keyed on Unit, so the effect is set up once and its onDispose runs only when the dialog
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef?.stopLoading()
            webViewRef?.destroy()
            // Clearing the reference means a later dispose finds null and skips the calls.
            webViewRef = null
        }
    }

    // usePlatformDefaultWidth = false lets the Surface size itself instead of the platform dialog
    // width; back press and the close button both call onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.padding(16.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp
        ) {
            Column {
                // ── 상단 타이틀 바 ────────────────────────────────────────
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title column the remaining row width, keeping the close
                    // button at the end.
                    Column(modifier = Modifier.weight(1f)) {
                        // Unlisted sources fall back to a generic login title.
                        val title = when (source) {
                            WebSyncSource.HIPASS  -> "하이패스 로그인"
                            WebSyncSource.NAVER_PAY -> "네이버페이 로그인"
                            WebSyncSource.EV_OR_KR  -> "EV 충전소 (ev.or.kr) 로그인"
                            else -> "로그인"
                        }
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "아래 창에서 직접 로그인해 주세요. 성공 후 자동으로 연동됩니다.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "닫기")
                    }
                }

                HorizontalDivider()

                // ── WebView ───────────────────────────────────────────────
                AndroidView(
                    factory = { ctx ->
                        val mainHandler = Handler(Looper.getMainLooper())
                        val hipassCollected = JSONArray()
                        val naverCollected = JSONArray()
                        var hitFallbackScheduled = false
                        val hitUrls = mutableListOf<String>()
                        val currentPageUrl = AtomicReference<String?>(null)
                        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

                        WebView(ctx).apply {
                            // JavaScript must be on for the injected interceptor and the bridge;
                            // DOM storage and database support are enabled for the login pages.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.databaseEnabled = true
                            settings.setSupportZoom(true)
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            // Cookies go into the process-wide CookieManager, so the login session
                            // is kept there.
                            CookieManager.getInstance().setAcceptCookie(true)
                            // Third-party cookies are turned on only where the API level supports
                            // the call.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            }
                            // The WebView takes focus so the soft keyboard can target the page's
                            // input fields.
                            isFocusable = true
                            isFocusableInTouchMode = true
                            requestFocus()
                            // Pushes an empty CursorAnchorInfo to the input method; skipped when
                            // the service lookup returned null.
                            imm?.updateCursorAnchorInfo(this, CursorAnchorInfo.Builder().build())

                            // Registered as "__cb", the name the injected script calls; these
                            // methods run on a WebView background thread, not the main thread.
                            addJavascriptInterface(object {
                                @JavascriptInterface
                                fun report(json: String?) {
                                    // Once a delivery has been decided, or for an empty payload,
                                    // reports are dropped so the array no longer grows.
                                    if (hitFallbackScheduled || json.isNullOrBlank()) return
                                    // The origin check uses the page URL recorded by onPageStarted
                                    // and onPageFinished, not anything carried in the payload.
                                    if (!isAllowedBridgeOrigin(this@apply, source, currentPageUrl.get())) return
                                    // Each payload is parsed as a JSON object and stamped with
                                    // "ts" in epoch milliseconds; a payload that is not an object,
                                    // such as a top-level array, makes JSONObject throw. Other
                                    // sources return without scheduling.
                                    when (source) {
                                        WebSyncSource.HIPASS ->
                                            hipassCollected.put(JSONObject(json).put("ts", System.currentTimeMillis()))
                                        WebSyncSource.NAVER_PAY ->
                                            naverCollected.put(JSONObject(json).put("ts", System.currentTimeMillis()))
                                        else -> return
                                    }
                                    // Every report posts a 450 ms task, and only the first to run
                                    // delivers. Example: reports at 0, 100 and 300 ms are all
                                    // appended, the task at 450 ms delivers all three, and the
                                    // tasks at 550 and 750 ms find the flag set.
                                    mainHandler.postDelayed({
                                        if (!hitFallbackScheduled) {
                                            hitFallbackScheduled = true
                                            when (source) {
                                                // The delivery is posted again, so onCookieSaved
                                                // runs in a later main-thread message than the one
                                                // that set the flag.
                                                WebSyncSource.HIPASS -> mainHandler.post {
                                                    onCookieSaved(hipassCollected.toString())
                                                }
                                                WebSyncSource.NAVER_PAY -> mainHandler.post {
                                                    onCookieSaved(naverCollected.toString())
                                                }
                                                else -> { }
                                            }
                                        }
                                    }, 450)
                                }
                                // Only calls with type "fetch" and a non-null URL are recorded,
                                // and only from an allowed origin.
                                @JavascriptInterface
                                fun hit(type: String?, url: String?) {
                                    if (!isAllowedBridgeOrigin(this@apply, source, currentPageUrl.get())) return
                                    if (type == "fetch" && url != null) hitUrls.add(url)
                                }
                            }, "__cb")

                            webViewClient = object : WebViewClient() {
                                // Recording the URL at load start makes bridge calls during the
                                // new page's load check against that page.
                                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                    currentPageUrl.set(url)
                                    super.onPageStarted(view, url, favicon)
                                }
                                // Stored again at finish, since the finished URL can differ from
                                // the one seen at start.
                                override fun onPageFinished(view: WebView, url: String) {
                                    currentPageUrl.set(url)
                                    // No script is injected after delivery has been decided or on
                                    // a page outside the allowed https origins.
                                    if (hitFallbackScheduled) return
                                    if (!isAllowedBridgeOrigin(view, source, url)) return
                                    // EV_OR_KR collects nothing here: its first page that is not a
                                    // sign-in page ends the login with an empty array, and the
                                    // sheet then starts its background sync.
                                    if (source == WebSyncSource.EV_OR_KR && !url.lowercase(Locale.ROOT).let { it.contains("/login") || it.contains("lginpg.do") }) {
                                        hitFallbackScheduled = true
                                        mainHandler.post { onCookieSaved("[]") }
                                        return
                                    }
                                    // window.__cbInstalled makes repeat onPageFinished calls on
                                    // the same document install once, while a new document starts
                                    // without it and gets the wrappers again. The HIPASS script
                                    // clones fetch responses so the page still reads its own body,
                                    // and for XMLHttpRequest stores the URL in open and reports
                                    // the raw responseText on load; parse and network errors are
                                    // swallowed.
                                    val interceptorJs = when (source) {
                                        WebSyncSource.HIPASS ->
                                            "(()=>{if(window.__cbInstalled)return;window.__cbInstalled=1;" +
                                            "var o=window.fetch;window.fetch=function(u,i){var p=o.apply(this,arguments);" +
                                            "try{var s=(typeof u==='string'?u:u.url);if(s&&s.indexOf('hipass')>-1)" +
                                            "p.then(function(r){r.clone().json().then(function(j){" +
                                            "__cb.report(JSON.stringify(j))}).catch(function(){})}).catch(function(){});}catch(e){}return p;};" +
                                            "var x=XMLHttpRequest.prototype;var oo=x.open,os=x.send;" +
                                            "x.open=function(m,u){this.__u=u;return oo.apply(this,arguments);};" +
                                            "x.send=function(){var x2=this;x2.addEventListener('load',function(){try{" +
                                            "if(x2.__u&&x2.__u.indexOf('hipass')>-1)__cb.report(x2.responseText)}catch(e){}});return os.apply(this,arguments);};})();"
                                        // Only fetch is wrapped here, reporting responses whose
                                        // URL contains any of the three substrings.
                                        WebSyncSource.NAVER_PAY ->
                                            "(()=>{if(window.__cbInstalled)return;window.__cbInstalled=1;" +
                                            "var o=window.fetch;window.fetch=function(u,i){var p=o.apply(this,arguments);" +
                                            "try{var s=(typeof u==='string'?u:u.url);if(s&&(s.indexOf('naver.com')>-1||s.indexOf('settleBank')>-1||s.indexOf('transportation')>-1))" +
                                            "p.then(function(r){r.clone().json().then(function(j){" +
                                            "__cb.report(JSON.stringify(j))}).catch(function(){})}).catch(function(){});}catch(e){}return p;};})();"
                                        else -> "(()=>{if(window.__cbInstalled)return;window.__cbInstalled=1;})();"
                                    }
                                    // No result callback is given, so the script's return value is
                                    // ignored.
                                    view.evaluateJavascript(interceptorJs, null)
                                }
                                override fun onReceivedError(view: WebView, req: WebResourceRequest?, err: WebResourceError?) {
                                    if (hitFallbackScheduled) return
                                    // A null error is ignored.
                                    val err2 = err ?: return
                                    // A null request counts as main frame, because null == false
                                    // is false; subresource errors and non-positive error codes
                                    // are ignored.
                                    if (req?.isForMainFrame == false || err2.errorCode <= 0) return
                                    // After 3000 ms whatever has been collected is delivered,
                                    // which may be an empty array "[]".
                                    mainHandler.postDelayed({
                                        if (!hitFallbackScheduled) {
                                            hitFallbackScheduled = true
                                            when (source) {
                                                WebSyncSource.HIPASS -> mainHandler.post {
                                                    onCookieSaved(hipassCollected.toString())
                                                }
                                                WebSyncSource.NAVER_PAY -> mainHandler.post {
                                                    onCookieSaved(naverCollected.toString())
                                                }
                                                else -> { }
                                            }
                                        }
                                    }, 3000)
                                }
                                // Called on a background thread for every request; it only
                                // observes URLs and never replaces a response.
                                override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                                    if (hitFallbackScheduled) return null
                                    val urlStr = req.url.toString()
                                    // A plain substring test on the whole URL, including the
                                    // query. The start URL for each of the two sources already
                                    // matches its test, so a hit counts only once a page has
                                    // started, which leaves out the start page's own request.
                                    val isHit = when (source) {
                                        WebSyncSource.HIPASS ->
                                            urlStr.contains("hipass") || urlStr.contains("cardlist") || urlStr.contains("paymentlist")
                                        WebSyncSource.NAVER_PAY ->
                                            urlStr.contains("naver.com") && (urlStr.contains("settleBank") || urlStr.contains("transportation") || urlStr.contains("cardSet"))
                                        else -> return null
                                    }
                                    if (isHit && currentPageUrl.get() != null) {
                                        mainHandler.postDelayed({
                                            if (!hitFallbackScheduled) {
                                                hitFallbackScheduled = true
                                                when (source) {
                                                    WebSyncSource.HIPASS -> mainHandler.post {
                                                        onCookieSaved(hipassCollected.toString())
                                                    }
                                                    WebSyncSource.NAVER_PAY -> mainHandler.post {
                                                        onCookieSaved(naverCollected.toString())
                                                    }
                                                    else -> { }
                                                }
                                            }
                                        }, 1500)
                                    }
                                    // Returning null lets the WebView fetch the resource normally.
                                    return null
                                }
                            }
                            // A default WebChromeClient is set in place of the WebView's own
                            // defaults.
                            webChromeClient = WebChromeClient()
                            // Each source has its own starting page; any other source loads
                            // about:blank.
                            loadUrl(
                                when (source) {
                                    WebSyncSource.HIPASS ->
                                        "https://www.hipass.co.kr/api/cardlist/hibasslist.do"
                                    WebSyncSource.NAVER_PAY ->
                                        "https://m.pay.naver.com/c/pay/settleBank/cardSet"
                                    WebSyncSource.EV_OR_KR ->
                                        "https://www.ev.or.kr/mem/loginForm.do"
                                    else ->
                                        "about:blank"
                                }
                            )
                        }.also { webViewRef = it }
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f)
                )

                // ── 하단 힌트 ─────────────────────────────────────────────
                if (source == WebSyncSource.NAVER_PAY) {
                    // NAVER_PAY shows a hint that the app returns to navigation after login and
                    // collection then starts.
                    HorizontalDivider()
                    Text(
                        text = "로그인 후 자동으로 네비게이션 화면으로 돌아옵니다. 이어서 자동 수집이 시작됩니다.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF2E7D32),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                } else {
                    // All other sources show a hint about tapping the password field when the
                    // login button stays disabled.
                    HorizontalDivider()
                    Text(
                        text = "비밀번호 입력 시 화면 하단의 긴 비밀번호 입력란을 탭하세요.\n" +
                               "로그인 버튼이 활성화되지 않으면 이것을 먼저 탭하세요.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF2E7D32),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
}

/*
 * Builds the full-screen body of a login modal in which the user signs in to a WebSyncSource's
 * login page inside an embedded WebView. The layout has three parts: a header, the WebView filling
 * the remaining height, and a footer. The WebView is created once in the AndroidView factory. The
 * factory sets it up for cookies and scripts, gives it a WebViewClient holding the source and four
 * shared Ref.BooleanRef flags, and starts loading the login URL. It then stores the WebView in
 * webViewRef. The header's reload button and the footer's save button reach the live WebView only
 * through that ref.
 */

// Body of the login cookie modal: the header row with the close and reload buttons,
// the embedded login page, and the footer buttons.
@Composable
private fun loginCookieModalContent(
    source: WebSyncSource,
    onDismiss: () -> Unit,
    webViewRef: MutableState<WebView?>,
    onCookieSaved: (WebSyncSource) -> Unit,
) {
    // 풀스크린 — status/nav bar safe-area 명시 핸들링.
    Column(Modifier.fillMaxSize().background(TeslaOem.canvasBg).statusBarsPadding().navigationBarsPadding()) {
        // 상단 액션바 — 닫기, WebView 새로고침.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This close icon and the footer's cancel button both call the same onDismiss, so
                // both end the modal the same way.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, "닫기", tint = TeslaOem.iconEnabled, modifier = Modifier.size(20.dp))
                }
                Column {
                    // The title is built from source.label, so each source shows its own name.
                    Text(
                        "${source.label} 로그인 · 쿠키 저장",
                        color = TeslaOem.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "로그인 완료 후 하단 [쿠키 저장 완료] 버튼을 눌러주세요.",
                        color = TeslaOem.textSecondary,
                        fontSize = 11.sp,
                    )
                }
            }
            // The safe call makes reload do nothing while webViewRef is still null, which is
            // before the factory below has assigned it.
            IconButton(onClick = { webViewRef.value?.reload() }) {
                Icon(Icons.Default.Refresh, "새로고침", tint = TeslaOem.iconEnabled, modifier = Modifier.size(20.dp))
            }
        }

        // AndroidView runs its factory only when the view is first created, not on recomposition.
        // So session preparation, settings and the first page load happen once per modal.
        // prepareCleanLoginSession runs before the WebView is constructed, keyed by source.name.
        AndroidView(
            factory = { ctx ->
                WebSyncSessionKeeper.prepareCleanLoginSession(ctx, source.name)
                WebView(ctx).apply {
                    // CookieManager is a process-wide singleton, so setAcceptCookie applies to
                    // every WebView in the app, not just this one.
                    val mgr = CookieManager.getInstance()
                    mgr.setAcceptCookie(true)
                    // Third-party cookie acceptance is a per-WebView setting, which is why this
                    // WebView is passed in.
                    mgr.setAcceptThirdPartyCookies(this, true)

                    settings.apply {
                        // JavaScript, DOM storage, the database API and script-opened windows are
                        // all switched on for the login page.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        setJavaScriptCanOpenWindowsAutomatically(true)
                        // MIXED_CONTENT_NEVER_ALLOW blocks HTTP subresources on HTTPS pages.
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        cacheMode = WebSettings.LOAD_DEFAULT
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        // The user agent comes from the same keeper and the same source.name key
                        // used for session preparation above.
                        userAgentString = WebSyncSessionKeeper.userAgentFor(source.name)
                    }

                    webChromeClient = LoginCookieModalWebChromeClient()

                    // Per-page flags shared with the WebViewClient.
                    val disableEatWn = Ref.BooleanRef()
                    // Each Ref.BooleanRef is a mutable box that starts false. The client below
                    // holds these same objects, so any change it makes persists for as long as
                    // this WebView lives.
                    val toastShownR013c = Ref.BooleanRef()
                    val toastShownSsr013i = Ref.BooleanRef()
                    val toastShownMai = Ref.BooleanRef()

                    // The client receives the WebView itself, the source, the four flags and the
                    // Android context.
                    webViewClient = LoginCookieModalWebViewClient(
                        this,
                        source,
                        disableEatWn,
                        toastShownR013c,
                        toastShownSsr013i,
                        toastShownMai,
                        ctx,
                    )

                    // Loading starts before the ref is published. Both steps finish within the
                    // same factory call, before either button can reach the WebView.
                    loadUrl(source.loginUrl)
                    webViewRef.value = this
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )

        // [취소] + [쿠키 저장 완료]
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(TeslaOem.surface)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weights 0.8 and 1.6 split the row's free width 1:2. For example, a 308dp row
            // minus the 8dp gap gives 300dp, about 100dp for cancel and 200dp for save.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(0.8f),
                shape = RoundedCornerShape(10.dp),
            ) {
                Text("취소", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Saving is delegated to onCookieSaveClicked. It receives the source, the caller's
            // onCookieSaved callback and webViewRef, so it can reach the live WebView through the
            // ref.
            Button(
                onClick = { onCookieSaveClicked(source, onCookieSaved, webViewRef) },
                modifier = Modifier.weight(1.6f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ClusterColors.emerald),
            ) {
                // maxLines = 1 with an ellipsis keeps the footer a single line high when the
                // button is narrow.
                Text("쿠키 저장 완료", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/*
 * Runs scraping scripts in the sync sheet's WebView and turns their text output into usable
 * values. runSyncScript picks a script by WebSyncSource and evaluates it only when a WebView is
 * attached. It then hands the raw JavaScript result to onCookieSaved, or passes null when nothing
 * ran. evaluateJavascript delivers a returned string JSON-encoded, so decodeJsString can unwrap it
 * back to the array text. parseFlexibleKoreanDateMs turns a record's date text into epoch
 * milliseconds.
 */

// This file shows part 16 of 19 of the top-level declarations in CarBookWebSyncSheet.kt.
// This part holds the WebView script runner for the sync sheet, plus helpers that decode
// JavaScript string results and parse flexible Korean date strings into epoch milliseconds.

private fun runSyncScript(
    source: WebSyncSource,
    onCookieSaved: (String?) -> Unit,
    webViewRef: MutableState<WebView?>,
) {
    // The WebView is read once, so both branches use the same instance; a null WebView falls
    // through to the else branch.
    val wv = webViewRef.value
    when {
        source == WebSyncSource.HIPASS && wv != null -> {
            // Scans tables in the page and in readable iframes, with blocked frames caught and
            // skipped. A row is kept only if it has at least three cells, is not on the ignore
            // pattern, contains a date and yields an amount. Example: pw("1,800원") gives 1800, but
            // pw("50") gives 0 because values outside 100..300000 are rejected. The header-matched
            // amount column is trusted only when the header and cell counts agree; otherwise the
            // first plausible cell wins. The place is at most two text cells joined by an arrow,
            // cut to 28 characters. Records are deduplicated on date_amount_place.
            val js = """
(function() {
  try {
    var out = [];
    var seen = {};
    var ignoreRe = /공지사항|이벤트|점검안내|합계|총계|소계|조회\s*결과가\s*없|내역이\s*없|데이터가\s*없/;
    var dateRe = /(20\d{2}\s*[.\-\/]\s*\d{1,2}\s*[.\-\/]\s*\d{1,2}(?:\s+\d{1,2}:\d{2}(?::\d{2})?)?|20\d{6}(?:\s*\d{4,6})?)/;
    var cardMaskRe = /\d{2,4}[\-*]+\d{2,4}/;
    var docs = [document];
    Array.from(document.querySelectorAll('iframe')).forEach(function(ifr) {
      try { if (ifr.contentDocument) docs.push(ifr.contentDocument); } catch(e) {}
    });
    docs.forEach(function(doc) {
      Array.from(doc.querySelectorAll('table')).forEach(function(tbl) {
        var headers = Array.from(tbl.querySelectorAll('thead th, thead td, tr:first-child th')).map(function(th) {
          return (th.innerText || '').replace(/\s+/g, '').trim();
        });
        var amtCol = -1;
        headers.forEach(function(h, idx) {
          if (/수납금|실결제|출금금|결제금|청구금|거래금|통행료|이용금/.test(h) && !/잔액|할인전/.test(h)) amtCol = idx;
        });
        Array.from(tbl.querySelectorAll('tbody tr, tr')).forEach(function(r) {
          var tds = Array.from(r.querySelectorAll('td'));
          if (tds.length < 3) return;
          var rowText = (r.innerText || '').replace(/\s+/g, ' ').trim();
          if (!rowText || ignoreRe.test(rowText)) return;
          var dm = rowText.match(dateRe);
          if (!dm) return;
          var cells = tds.map(function(td) { return (td.innerText || '').replace(/\s+/g, ' ').trim(); });
          var amt = 0;
          function pw(txt) {
            if (!txt || cardMaskRe.test(txt) || dateRe.test(txt)) return 0;
            var m = txt.match(/([0-9]{1,3}(?:,[0-9]{3})+|[1-9][0-9]{1,5})\s*원?/);
            if (!m) return 0;
            var v = parseInt(m[1].replace(/,/g, ''), 10);
            return (v >= 100 && v <= 300000) ? v : 0;
          }
          if (amtCol >= 0 && amtCol < cells.length && headers.length === cells.length) amt = pw(cells[amtCol]);
          if (amt <= 0) {
            cells.forEach(function(ct, idx) {
              if (amt > 0) return;
              var hName = (idx < headers.length) ? headers[idx] : '';
              if (/순번|번호|차종|잔액|카드|청구일/.test(hName)) return;
              if (ct.indexOf(',') >= 0 || ct.indexOf('원') >= 0 || /^[1-9][0-9]{2,5}$/.test(ct)) amt = pw(ct);
            });
          }
          if (amt <= 0) return;
          var places = [];
          cells.forEach(function(ct, idx) {
            var hName = (idx < headers.length) ? headers[idx] : '';
            if (/카드|차종|도로구분|상태|구분/.test(hName)) return;
            if (!dateRe.test(ct) && !cardMaskRe.test(ct) && /[가-힣]/.test(ct) && ct.length <= 20 &&
                !/^(정상|완료|승인|후불|선불|하이패스|일반|카드|한국도로공사|민자도로|출금|납부|전자카드|\d+종.*)$/.test(ct) &&
                !/[0-9,]+원/.test(ct)) places.push(ct);
          });
          var place = (places.slice(0, 2).join('→') || '하이패스').slice(0, 28);
          var dStr = dm[1].replace(/\s*([.\-\/])\s*/g, '$1').trim();
          var key = dStr + '_' + amt + '_' + place;
          if (!seen[key]) { seen[key] = true; out.push({ date: dStr, amount: amt, place: place }); }
        });
      });
    });
    return JSON.stringify(out);
  } catch(e) { return "[]"; }
})();
"""
            // The callback result is the JSON-encoded return value, here a quoted string, or "[]"
            // after a script error.
            wv.evaluateJavascript(js) { raw -> onCookieSaved(raw) }
        }
        source == WebSyncSource.EV_OR_KR && wv != null -> {
            // aggrid row-id별 데이터셀 병합 추출 (headers 행 제외)
            val js = """
(function() {
  try {
    var parseWon = function(s) {
      var m = (s || '').replace(/,/g, '').match(/([0-9]+)/);
      if (!m) return 0;
      var v = parseInt(m[1], 10);
      return (v >= 0 && v <= 1000000) ? v : 0;
    };
    var parseKwh = function(s) {
      var m = (s || '').replace(/,/g, '').match(/([0-9]+(?:\.[0-9]+)?)/);
      if (!m) return 0;
      var kv = parseFloat(m[1]);
      return (kv >= 0 && kv <= 300) ? kv : 0;
    };
    var getCell = function(row, colId) {
      var c = row.querySelector('[col-id="' + colId + '"]');
      if (!c) return '';
      return ((c.innerText || c.textContent || '')).replace(/\s+/g, ' ').trim();
    };
    var rowEls = Array.from(document.querySelectorAll('#myGrid .ag-row'));
    var rowGroups = {};
    rowEls.forEach(function(r, idx) {
      var rid = r.getAttribute('row-id') || r.getAttribute('row-index') || ('idx_' + idx);
      if (!rowGroups[rid]) rowGroups[rid] = [];
      rowGroups[rid].push(r);
    });
    var out = [];
    var seen = {};
    Object.keys(rowGroups).forEach(function(rid) {
      var parts = rowGroups[rid];
      var findCol = function(colId) {
        for (var i = 0; i < parts.length; i++) {
          var v = getCell(parts[i], colId);
          if (v) return v;
        }
        return '';
      };
      var status = findCol('PERRMSG');
      if (/취소|실패|거절/.test(status)) return;
      var busi = findCol('BUSI_NM');
      var stat = findCol('STAT_NM');
      var kwh = parseKwh(findCol('POW'));
      var payWon = parseWon(findCol('PAYMON'));
      var chgWon = parseWon(findCol('MON'));
      var amt = payWon > 0 ? payWon : chgWon;
      var payDt = findCol('PAYDT');
      var tsDt = findCol('TSDT');
      var teDt = findCol('TEDT');
      var primaryDate = teDt || payDt || tsDt;
      if (!primaryDate || (amt <= 0 && kwh <= 0.05)) return;
      var key = (tsDt || primaryDate) + '_' + amt + '_' + kwh + '_' + stat;
      if (!seen[key]) {
        seen[key] = true;
        out.push({
          date: primaryDate,
          startDate: tsDt || primaryDate,
          endDate: teDt || primaryDate,
          amount: amt,
          kwh: kwh,
          operator: busi || '환경부',
          station: stat || '전기차 충전소'
        });
      }
    });
    return JSON.stringify(out.slice(0, 300));
  } catch(e) { return "[]"; }
})();
"""
            wv.evaluateJavascript(js) { raw -> onCookieSaved(raw) }
        }
        else -> onCookieSaved(null)
    }
}

/**
 * Blank input and the literal null both map to an empty string. Only a fully quoted value is
 * unwrapped. Only the \", \\ and \n escapes are undone, in that order, so other escapes stay as
 * written.
 */
private fun decodeJsString(raw: String?): String {
    if (raw.isNullOrBlank() || raw == "null") return ""
    var s = raw.trim()
    if (s.startsWith("\"") && s.endsWith("\"") && s.length >= 2) {
        s = s.substring(1, s.length - 1)
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
            .replace("\\n", "\n")
    }
    return s
}

/** 한국식 날짜 문자열 → epoch ms (파싱 실패 시 현재). */
private fun parseFlexibleKoreanDateMs(raw: String): Long {
    val trimmed = raw.trim()
    // The regex is anchored at the start and needs eight digits directly after each other.
    // "20240305 1430" matches, but "2024.03.05" falls through to the number scan below.
    val compact8 = Regex("^(20\\d{2})(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])(?:\\s*(\\d{2}):?(\\d{2}))?").find(trimmed)
    if (compact8 != null) {
        val cy = compact8.groupValues[1].toInt()
        val cm = compact8.groupValues[2].toInt()
        val cd = compact8.groupValues[3].toInt()
        // An unmatched optional group yields "", so toIntOrNull gives null and the time defaults
        // to 12:00.
        val hour = compact8.groupValues.getOrNull(4)?.toIntOrNull()?.coerceIn(0, 23) ?: 12
        val minute = compact8.groupValues.getOrNull(5)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
        // Impossible dates such as 20240231 make LocalDateTime.of throw, and the result falls back
        // to the current time.
        return runCatching {
            LocalDateTime.of(cy, cm, cd, hour, minute)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrElse { System.currentTimeMillis() }
    }
    // "2024.03.05 14:30" gives [2024, 3, 5, 14, 30]. The first number in 2020..2035 counts as the
    // year, and the numbers after it supply month, day, hour, minute and second in that order.
    val nums = Regex("\\d+").findAll(raw).mapNotNull { it.value.toIntOrNull() }.toList()
    val now = LocalDateTime.now()
    val explicitYear = nums.firstOrNull { it in 2020..2035 }
    val afterY = if (explicitYear != null) nums.dropWhile { it != explicitYear }.drop(1) else nums
    val m = (afterY.getOrElse(0) { now.monthValue }).coerceIn(1, 12)
    // Without a year, a month more than one ahead of now is placed in the previous year. In
    // January, for example, "12/28" resolves to December of last year.
    val y = explicitYear ?: if (m > now.monthValue + 1) now.year - 1 else now.year
    val maxDay = runCatching { YearMonth.of(y, m).lengthOfMonth() }.getOrDefault(31)
    // The day is clamped to the month's length, so "2023.02.30" becomes February 28. A missing day
    // uses today's day.
    val d = (afterY.getOrElse(1) { now.dayOfMonth }).coerceIn(1, maxDay)
    val hr = (afterY.getOrElse(2) { 12 }).coerceIn(0, 23)
    val mi = (afterY.getOrElse(3) { 0 }).coerceIn(0, 59)
    val sec = (afterY.getOrElse(4) { 0 }).coerceIn(0, 59)
    return runCatching {
        LocalDateTime.of(y, m, d, hr, mi, sec)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.getOrElse { System.currentTimeMillis() }
}

/*
 * Builds a JavaScript snippet that a WebView runs on the toll-pass history page to fill in and
 * submit the lookup form automatically. The script replaces alert and confirm, so dialogs never
 * block it; the last alert text is kept in window.__lastHpAlert. If the title or the start of the
 * body text looks like a login or session-expired page, it calls window.NaepyeonSync.onAuthExpired
 * and stops. Otherwise it works on the top document and on every iframe whose contentDocument it
 * can read. In each one it may switch a tab, raises the page-size select, picks a card, fills both
 * date fields and their hidden twins, then clicks the query button last, so the submit sees every
 * value set before it.
 */

/**
 * 하이패스 내역 자동조회 JS:
 *  - 상단 헤더 '#검색'/fn_unified_search/fn_searchWord/utill_search 등 오클릭 유발 버튼 배제
 *  - tabPass == 1이면 "후불" / "선불" 탭을 클릭하여 탭 전환 시도 (한 번만)
 *  - 페이지당 표시 건수 셀렉트를 30/50/100/200건 중 가장 큰 값으로 선택 시도
 *  - 카드 선택 셀렉트가 '선택' 상태이면 '전체' 또는 첫 카드로 선택
 *  - 조회기간 입력란(.cm_form_datepicker 우선)의 readonly 제거 후 값 주입 및 input/change/blur 이벤트 발동, hidden 날짜 파라미터도 동기화
 *  - 조회 폼 안의 "조회" 버튼을 찾아 클릭
 */
private fun buildHipassSearchTriggerJs(startDash: String, endDash: String, tabPass: Int): String {
    // Removing every dash turns a yyyy-MM-dd value into yyyyMMdd. The script keeps three spellings
    // of each date because formatForInput copies the separator already in each field. A field
    // containing '.' gets the dotted form. A field containing '-', or an empty field, gets the
    // dashed form. Any other field gets the plain digits.
    val startPlain = startDash.replace("-", "")
    val endPlain = endDash.replace("-", "")
    // The dotted form (yyyy.MM.dd) is used only by the visible date inputs. The hidden fields only
    // ever get the dashed or plain form, chosen by whether their current value contains a dash.
    val startDot = startDash.replace("-", ".")
    val endDot = endDash.replace("-", ".")
    // This text is placed into the script as a JavaScript regex literal, so it must stay wrapped
    // in slashes. The tab-click step only runs when tabPass is 1, and then this pattern matches
    // prepaid-style labels. The filter also accepts any label containing 후불. So the first matching
    // element in document order is clicked, among links and buttons outside the header and footer
    // areas whose label is 2 to 12 characters long once whitespace is removed.
    // window.__switchedHpTab1 stays set on the page, so running the script again on the same page
    // does not click a tab a second time.
    val targetTabRegex = if (tabPass == 0) "/후불/" else "/선불|전자카드|일반/"
    // The Kotlin date strings are placed directly inside single-quoted JavaScript literals, so
    // they must not contain quote characters. The start and end fields are taken as the first two
    // visible date inputs in document order, and nothing is filled unless at least two are found.
    // The query button is searched for first inside the form or search box around the start input,
    // then in the whole document. The whole script is wrapped in try/catch, so a failure only
    // means the steps after it are skipped.
    return """
(function() {
  try {
    window.alert = function(m) { window.__lastHpAlert = String(m || ''); };
    window.confirm = function() { return true; };

    var titleTxt = String(document.title || '') + ' ' + String((document.body && document.body.innerText) || '').slice(0, 400);
    if (/권한\s*확인|로그인\s*하신\s*후|세션이\s*종료/.test(titleTxt)) {
      if (window.NaepyeonSync && window.NaepyeonSync.onAuthExpired) window.NaepyeonSync.onAuthExpired();
      return;
    }

    var docs = [document];
    Array.from(document.querySelectorAll('iframe')).forEach(function(ifr) {
      try { if (ifr.contentDocument) docs.push(ifr.contentDocument); } catch(e) {}
    });

    function inChromeNavArea(el) {
      return !!(el && el.closest && el.closest('header, footer, .sitemap, .utill, .quick_area, #header, #footer, .chatbot_area'));
    }

    function isShown(el) {
      if (!el || inChromeNavArea(el)) return false;
      var hiddenTab = el.closest && el.closest('.js_tab_content, .tab_content');
      if (hiddenTab) {
        var st = window.getComputedStyle ? window.getComputedStyle(hiddenTab) : null;
        if (st && st.display === 'none') return false;
      }
      var selfSt = window.getComputedStyle ? window.getComputedStyle(el) : null;
      if (selfSt && (selfSt.display === 'none' || selfSt.visibility === 'hidden')) return false;
      return true;
    }

    docs.forEach(function(doc) {
      // 0) 후불카드 / 선불카드 탭 전환 (tabPass == 1일 때 반대 탭 클릭)
      if (${tabPass} === 1 && !window.__switchedHpTab1) {
        var tabs = Array.from(doc.querySelectorAll('.js_tab01 a, .tab a, .tabs a, [role="tab"], ul li a, button')).filter(function(el) {
          return !inChromeNavArea(el);
        });
        var altTab = tabs.find(function(el) {
          var t = ((el.innerText || el.textContent || '')).replace(/\s+/g, '').trim();
          return t.length >= 2 && t.length <= 12 && (${targetTabRegex}.test(t) || /후불/.test(t));
        });
        if (altTab) {
          window.__switchedHpTab1 = true;
          try { altTab.click(); } catch(e) {}
        }
      }
      // 1) 페이지당 표시 건수(10건/30건/50건/100건) 셀렉트가 있으면 가장 큰 값으로 상향
      Array.from(doc.querySelectorAll('select')).forEach(function(sel) {
        if (!isShown(sel)) return;
        var idn = ((sel.id || '') + ' ' + (sel.name || '') + ' ' + (sel.title || '')).toLowerCase();
        var optTexts = Array.from(sel.options || []).map(function(o){ return (o.text || '').trim(); }).join(' ');
        if (/pageunit|pagesize|recordcount|rowcnt|listcnt|건씩|건수/.test(idn + ' ' + optTexts)) {
          var bestIdx = -1;
          var bestNum = 0;
          Array.from(sel.options || []).forEach(function(o, idx) {
            var m = (o.value + ' ' + o.text).match(/\b(30|50|100|200)\b/);
            if (m && parseInt(m[1], 10) > bestNum) {
              bestNum = parseInt(m[1], 10);
              bestIdx = idx;
            }
          });
          if (bestIdx >= 0 && sel.selectedIndex !== bestIdx) {
            sel.selectedIndex = bestIdx;
            sel.dispatchEvent(new Event('change', { bubbles: true }));
          }
        }
        // 2) 카드 선택 셀렉트가 '선택하세요'(빈 값)에 머물러 있으면 '전체' 또는 첫 등록 카드로 자동 선택
        if (/card|카드/.test(idn + ' ' + optTexts) && sel.options && sel.options.length > 1) {
          var curOpt = sel.options[sel.selectedIndex];
          var curTxt = curOpt ? (curOpt.text || '').trim() : '';
          if (!curOpt || (!curOpt.value && /선택/.test(curTxt))) {
            var allIdx = Array.from(sel.options).findIndex(function(o){ return /전체/.test(o.text || ''); });
            sel.selectedIndex = allIdx >= 0 ? allIdx : 1;
            sel.dispatchEvent(new Event('change', { bubbles: true }));
          }
        }
      });

      // 3) 시작일·종료일 입력란(.cm_form_datepicker 최우선, 상단 헤더 검색창 uniSearchWord 등 완전 배제!)
      var datepickers = Array.from(doc.querySelectorAll('input.cm_form_datepicker, input.hasDatepicker')).filter(isShown);
      var visibleDates = datepickers.length >= 2 ? datepickers : Array.from(doc.querySelectorAll('input[type="text"], input[type="date"], input:not([type])')).filter(function(el) {
        if (el.disabled || !isShown(el)) return false;
        var idn = ((el.id || '') + ' ' + (el.name || '') + ' ' + (el.className || '') + ' ' + (el.title || '')).toLowerCase();
        if (/unisearch|keyword|searchword/.test(idn)) return false;
        var val = (el.value || '').trim();
        return /datepicker|strt|start|bgnde|sdate|from|st_dt|stdt|s_dt|end|endde|edate|to|ed_dt|eddt|e_dt|날짜|기간|시작|종료/.test(idn) ||
          /^20\d{2}[.\-\/]?\d{1,2}[.\-\/]?\d{1,2}$/.test(val);
      });

      function formatForInput(sample, isStart) {
        var s = String(sample || '').trim();
        if (s.indexOf('.') >= 0) return isStart ? '$startDot' : '$endDot';
        if (s.indexOf('-') >= 0 || s.length === 0) return isStart ? '$startDash' : '$endDash';
        return isStart ? '$startPlain' : '$endPlain';
      }

      var searchFormRoot = null;
      if (visibleDates.length >= 2) {
        var sInput = visibleDates[0];
        var eInput = visibleDates[1];
        searchFormRoot = (sInput.closest && sInput.closest('form, .search_box, .search_area, .cm_search, .tbl_search, .box_search, .js_tab_content')) || null;
        sInput.removeAttribute('readonly');
        eInput.removeAttribute('readonly');
        var sVal = formatForInput(sInput.value, true);
        var eVal = formatForInput(eInput.value, false);
        // jQuery UI datepicker가 바인딩되어 있으면 공식 API로 먼저 세팅 후 input value/이벤트 발행
        try {
          if (window.jQuery && window.jQuery.fn && window.jQuery.fn.datepicker) {
            window.jQuery(sInput).datepicker('setDate', sVal);
            window.jQuery(eInput).datepicker('setDate', eVal);
          }
        } catch(e) {}
        sInput.value = sVal;
        eInput.value = eVal;
        ['input', 'change', 'blur'].forEach(function(ev) {
          sInput.dispatchEvent(new Event(ev, { bubbles: true }));
          eInput.dispatchEvent(new Event(ev, { bubbles: true }));
        });
      }

      // hidden 시작/종료 파라미터(strtDt, endDt, sDate, eDate 등)도 함께 동기화
      Array.from(doc.querySelectorAll('input[type="hidden"]')).forEach(function(h) {
        if (inChromeNavArea(h)) return;
        var hn = ((h.id || '') + ' ' + (h.name || '')).toLowerCase();
        var hv = (h.value || '').trim();
        if (/^(strt|start|sdate|bgnde|from|st_dt|stdt|s_dt)/.test(hn) || (/dt|date/.test(hn) && /strt|start|bgn|from/.test(hn))) {
          h.value = hv.indexOf('-') >= 0 ? '$startDash' : '$startPlain';
        } else if (/^(end|edate|endde|to|ed_dt|eddt|e_dt)/.test(hn) || (/dt|date/.test(hn) && /end|to/.test(hn))) {
          h.value = hv.indexOf('-') >= 0 ? '$endDash' : '$endPlain';
        }
      });

      // 4) 실제 본문 조회 폼 안의 [조회] 버튼만 정확히 클릭 (상단 header.jsp의 '#검색' / fn_unified_search / fn_searchWord 오클릭 원천 차단!)
      var scopeRoot = searchFormRoot || doc;
      function findQueryBtn(rootEl) {
        var cands = Array.from(rootEl.querySelectorAll('button, a, input[type="button"], input[type="submit"], input[type="image"]')).filter(isShown);
        return cands.find(function(b) {
          var onclk = String(b.getAttribute('onclick') || b.getAttribute('href') || '').toLowerCase();
          if (/fn_unified_search|fn_searchword|#검색|utill_search/.test(onclk)) return false;
          var label = ((b.innerText || b.textContent || b.value || b.alt || b.title || '')).replace(/\s+/g, '').trim();
          return /^(조회|조회하기|내역조회|검색하기)$/.test(label) ||
            (/pculr|fn_search|gosearch|select/.test(onclk) && /^(조회|검색)$/.test(label));
        });
      }
      var qBtn = findQueryBtn(scopeRoot) || (scopeRoot !== doc ? findQueryBtn(doc) : null);
      if (qBtn) {
        try { qBtn.click(); } catch(e) {}
      }
    });
  } catch(e) {}
})();
    """.trimIndent()
}

/*
 * Builds JavaScript source strings for a WebView to inject into a page; each script scrapes
 * payment records and posts JSON through callbacks on window.NaepyeonSync. The toll script reads
 * every table in the page and in any iframe whose document it can reach. It maps columns by header
 * keywords, pulls a date, amount and place from each row, then clicks the anchor whose text is the
 * next page number. The caller must inject it again with curPage + 1 after that page loads. The
 * pay-history script works on a single page and reports page n of m, which tells the caller
 * whether to keep going.
 */

// Extracts toll rows from the current Hipass result tables (including iframes), then clicks the link for the next page number if present.
internal fun buildHipassExtractAndNextPageJs(curPage: Int): String {
    // This number is the exact trimmed anchor text the script looks for. For example, curPage 3
    // makes the script click a paging link reading "4", and only if such a link exists, which sets
    // clickedNextPage true.
    val nextPageNum = curPage + 1
    // Only $nextPageNum is interpolated here; ${'$'} writes a literal regex anchor into the raw
    // string. The script stubs out alert and accepts every confirm so dialogs cannot block it. If
    // the title plus the first 400 body characters look like a login or expiry page, it reports
    // authExpired with no items and stops. If several headers match the amount keywords, the last
    // one wins. Header columns are used only when the header count equals the cell count.
    // parseWonCell keeps 100 to 300000, so "1,800원" gives 1800 and "50" gives 0. Rows are
    // deduplicated on date, amount and place, and at most 250 are sent. Any exception sends an
    // empty, non-paging result.
    return """
(function() {
  try {
    window.alert = function() {};
    window.confirm = function() { return true; };

    var titleTxt = String(document.title || '') + ' ' + String((document.body && document.body.innerText) || '').slice(0, 400);
    if (/권한\s*확인|로그인\s*하신\s*후|세션이\s*종료/.test(titleTxt)) {
      if (window.NaepyeonSync && window.NaepyeonSync.onHipassStepResult) {
        window.NaepyeonSync.onHipassStepResult(JSON.stringify({ authExpired: true, items: [], clickedNextPage: false }));
      }
      return;
    }

    var docs = [document];
    Array.from(document.querySelectorAll('iframe')).forEach(function(ifr) {
      try { if (ifr.contentDocument) docs.push(ifr.contentDocument); } catch(e) {}
    });

    var out = [];
    var seen = {};
    var ignoreRe = /공지사항|이벤트|점검안내|합계|총계|소계|조회\s*결과가\s*없|내역이\s*없|데이터가\s*없|등록된\s*내역이\s*없|검색된\s*결과가\s*없/;
    var dateRe = /(20\d{2}\s*[.\-\/]\s*\d{1,2}\s*[.\-\/]\s*\d{1,2}(?:\s+\d{1,2}:\d{2}(?::\d{2})?)?|20\d{6}(?:\s*\d{4,6})?)/;
    var timeOnlyRe = /(\d{1,2}:\d{2}(?::\d{2})?)/;
    var cardMaskRe = /\d{2,4}[\-*]+\d{2,4}/;

    docs.forEach(function(doc) {
      Array.from(doc.querySelectorAll('table')).forEach(function(tbl) {
        var headers = Array.from(tbl.querySelectorAll('thead th, thead td, tr:first-child th')).map(function(th) {
          return ((th.innerText || th.textContent || '')).replace(/\s+/g, '').trim();
        });

        var dateCol = -1, timeCol = -1, entryCol = -1, exitCol = -1, amtCol = -1;
        headers.forEach(function(h, idx) {
          if (dateCol < 0 && /거래일|이용일|통행일|사용일|발생일|승인일/.test(h) && !/청구일/.test(h)) dateCol = idx;
          if (timeCol < 0 && /거래시간|이용시간|통행시간|시각/.test(h)) timeCol = idx;
          if (entryCol < 0 && /입구|출발|승차/.test(h)) entryCol = idx;
          if (exitCol < 0 && /출구|도착|영업소|톨게이트|가맹점/.test(h)) exitCol = idx;
          if (/수납금|실결제|출금금|결제금|청구금|거래금|통행료|이용금/.test(h) && !/잔액|할인전/.test(h)) {
            amtCol = idx;
          }
        });
        if (dateCol < 0) {
          headers.forEach(function(h, idx) {
            if (dateCol < 0 && /일시|일자|날짜/.test(h)) dateCol = idx;
          });
        }

        var rows = Array.from(tbl.querySelectorAll('tbody tr, tr'));
        rows.forEach(function(r) {
          var tds = Array.from(r.querySelectorAll('td'));
          if (tds.length < 3) return;
          var rowText = ((r.innerText || r.textContent || '')).replace(/\s+/g, ' ').trim();
          if (!rowText || ignoreRe.test(rowText)) return;

          var cells = tds.map(function(td) { return ((td.innerText || td.textContent || '')).replace(/\s+/g, ' ').trim(); });

          // 1) 날짜 추출 (헤더 열 우선, 없으면 전체 행에서 첫 날짜 추출)
          var dateStr = '';
          if (dateCol >= 0 && dateCol < cells.length) {
            var mHeadDate = cells[dateCol].match(dateRe);
            if (mHeadDate) dateStr = mHeadDate[1];
          }
          if (!dateStr) {
            var mAnyDate = rowText.match(dateRe);
            if (mAnyDate) dateStr = mAnyDate[1];
          }
          if (!dateStr) return;
          if (timeCol >= 0 && timeCol < cells.length && !/:/.test(dateStr)) {
            var tm = cells[timeCol].match(timeOnlyRe);
            if (tm) dateStr = dateStr + ' ' + tm[1];
          }
          dateStr = dateStr.replace(/\s*([.\-\/])\s*/g, '$1').trim();

          // 2) 통행료 금액 추출 (헤더 열 최우선 -> 없으면 잔액·카드번호·날짜 열을 제외한 금액 셀 탐색)
          function parseWonCell(txt) {
            if (!txt || cardMaskRe.test(txt) || dateRe.test(txt)) return 0;
            var m = txt.match(/([0-9]{1,3}(?:,[0-9]{3})+|[1-9][0-9]{1,5})\s*원?/);
            if (!m) return 0;
            var v = parseInt(m[1].replace(/,/g, ''), 10);
            return (v >= 100 && v <= 300000) ? v : 0;
          }

          var amt = 0;
          if (amtCol >= 0 && amtCol < cells.length && headers.length === cells.length) {
            amt = parseWonCell(cells[amtCol]);
          }
          if (amt <= 0) {
            cells.forEach(function(ct, idx) {
              if (amt > 0) return;
              var hName = (idx < headers.length) ? headers[idx] : '';
              if (/순번|번호|차종|잔액|카드|청구일/.test(hName)) return;
              // 콤마가 있거나 '원'이 붙었거나 통행료 열 위치인 금액 채택
              if (ct.indexOf(',') >= 0 || ct.indexOf('원') >= 0 || /^[1-9][0-9]{2,5}${'$'}/.test(ct)) {
                var v = parseWonCell(ct);
                if (v >= 100) amt = v;
              }
            });
          }
          if (amt <= 0) return;

          // 3) 입·출구 영업소명 추출
          var entryName = (entryCol >= 0 && entryCol < cells.length && headers.length === cells.length) ? cells[entryCol] : '';
          var exitName = (exitCol >= 0 && exitCol < cells.length && headers.length === cells.length) ? cells[exitCol] : '';
          var place = '';
          if (entryName && exitName && entryName !== exitName && entryName !== '-') {
            place = entryName + '→' + exitName;
          } else if (exitName && exitName !== '-') {
            place = exitName;
          } else if (entryName && entryName !== '-') {
            place = entryName;
          } else {
            var places = [];
            cells.forEach(function(ct, idx) {
              var hName = (idx < headers.length) ? headers[idx] : '';
              if (/카드|차종|도로구분|상태|구분/.test(hName)) return;
              if (!dateRe.test(ct) && !cardMaskRe.test(ct) && /[가-힣]/.test(ct) && ct.length <= 20 &&
                  !/^(정상|완료|승인|후불|선불|하이패스|일반|카드|한국도로공사|민자도로|출금|납부|전자카드|\d+종.*)${'$'}/.test(ct) &&
                  !/[0-9,]+원/.test(ct)) {
                places.push(ct);
              }
            });
            place = places.slice(0, 2).join('→');
          }
          place = (place || '하이패스').slice(0, 28);

          var key = dateStr + '_' + amt + '_' + place;
          if (!seen[key]) {
            seen[key] = true;
            out.push({ date: dateStr, amount: amt, place: place });
          }
        });
      });
    });

    // 4) 다음 페이지 번호($nextPageNum) 링크가 있으면 클릭해 페이징 계속 수집
    var clickedNext = false;
    docs.forEach(function(doc) {
      if (clickedNext) return;
      var pageLinks = Array.from(doc.querySelectorAll('.paging a, .pagination a, .page a, [class*="pag"] a, a[onclick*="page"], a[onclick*="Page"], a[href*="pageIndex"]'));
      var nextLink = pageLinks.find(function(a) {
        var t = (a.innerText || a.textContent || '').trim();
        return t === '$nextPageNum';
      });
      if (nextLink) {
        try {
          nextLink.click();
          clickedNext = true;
        } catch(e) {}
      }
    });

    if (window.NaepyeonSync && window.NaepyeonSync.onHipassStepResult) {
      window.NaepyeonSync.onHipassStepResult(JSON.stringify({
        authExpired: false,
        items: out.slice(0, 250),
        clickedNextPage: clickedNext
      }));
    }
  } catch(e) {
    if (window.NaepyeonSync && window.NaepyeonSync.onHipassStepResult) {
      window.NaepyeonSync.onHipassStepResult(JSON.stringify({ authExpired: false, items: [], clickedNextPage: false }));
    }
  }
})();
    """.trimIndent()
}

// Extracts charging payments matching the keywords from the current pay history page and reports paging state.
internal fun buildNaverPayPcPageExtractJs(keywords: List<String>): String {
    // The caller's keywords get three fixed terms added, then each is trimmed, blanks are dropped
    // and duplicates are removed in first-seen order. An empty list therefore still gives a
    // three-term pattern, never an empty regex.
    val expanded = (keywords + listOf("충전요금", "로밍충전", "CHAEVI"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
    // Only "/" and "." are escaped, so each term fits inside a JS regex literal and a dot matches
    // itself. All other characters still act as regex syntax. For example, "a.b/c" becomes
    // a\.b\/c, and the terms are joined with "|" into one case-insensitive alternation.
    val escaped = expanded.joinToString("|") { it.replace("/", "\\/").replace(".", "\\.") }
    // Candidate elements must be 12 to 360 characters long, contain both "결제" and "원", and hold at
    // most one li or article element. This leaves out outer list containers. The keyword test also
    // looks at img alt and src text. The first regex reads the amount, then the date before "결제":
    // "11,031원 | 11. 23. 13:40 결제" gives 11031 and "11. 23. 13:40". The fallback needs a
    // comma-grouped amount that is not followed by "적립". Amounts outside 500 to 300000 are
    // skipped, and duplicates are matched on date and amount only. The first "n / m" in the body
    // text sets the paging; if there is none, it reports 1 / 1 with hasNext false.
    return """
(function() {
  var kw = /$escaped/i;
  var items = [];
  var seen = {};
  // 예: "11,031원 | 11. 23. 13:40 결제" 또는 "6,979원 11. 5. 18:30 결제"
  var payAmtDateRe = /([0-9]{1,3}(?:,[0-9]{3})+|[1-9][0-9]{2,5})\s*원[^0-9]{0,8}((?:20\d{2}\.\s*)?\d{1,2}\.\s*\d{1,2}\.?(?:\s*\d{1,2}:\d{2})?)\s*결제/;
  var fallbackAmtRe = /([0-9]{1,3}(?:,[0-9]{3})+)\s*원(?!\s*적립)/;
  var fallbackDateRe = /((?:20\d{2}\.\s*)?\d{1,2}\.\s*\d{1,2}\.?(?:\s*\d{1,2}:\d{2})?)\s*결제/;

  // 가장 작은 단위의 결제 카드 DOM만 골라냄
  var candidates = Array.from(document.querySelectorAll('li, article, section, div')).filter(function(el) {
    var t = (el.innerText || '').trim();
    if (t.length < 12 || t.length > 360) return false;
    if (t.indexOf('결제') < 0 || t.indexOf('원') < 0) return false;
    // 자식에 같은 조건의 카드가 여러 개 들어있는 상위 컨테이너는 제외
    var childCards = el.querySelectorAll('li, article');
    if (childCards.length > 1) return false;
    return true;
  });

  candidates.forEach(function(el) {
    var rawText = (el.innerText || '').replace(/\s+/g, ' ').trim();
    var imgMeta = Array.from(el.querySelectorAll('img')).map(function(im) {
      return (im.alt || '') + ' ' + (im.src || '');
    }).join(' ');
    var combined = rawText + ' ' + imgMeta;
    if (!kw.test(combined)) return;

    var amt = 0;
    var dStr = '';
    var m1 = rawText.match(payAmtDateRe);
    if (m1) {
      amt = parseInt(m1[1].replace(/,/g, ''), 10);
      dStr = m1[2].replace(/\s+/g, ' ').trim();
    } else {
      var ma = rawText.match(fallbackAmtRe);
      var md = rawText.match(fallbackDateRe);
      if (ma) amt = parseInt(ma[1].replace(/,/g, ''), 10);
      if (md) dStr = md[1].replace(/\s+/g, ' ').trim();
    }
    if (!amt || amt < 500 || amt > 300000) return;

    // 카드 제목 추출 (예: "충전요금", "로밍충전요금(환경부)")
    var lines = (el.innerText || '').split(/\n+/).map(function(s){ return s.trim(); }).filter(Boolean);
    var titleLine = lines.find(function(l) {
      return !/^(결제완료|결제취소|구매확정)$/.test(l) && l.indexOf('적립') < 0 && l.indexOf('결제') < 0 && !/^[0-9,]+원/.test(l);
    });
    var title = (titleLine || (combined.match(kw) ? combined.match(kw)[0] : '전기차 충전')).replace(/[>›]+$/g, '').trim();
    var key = dStr + '_' + amt;
    if (seen[key]) return;
    seen[key] = true;
    items.push({ date: dStr, amount: amt, title: title });
  });

  // 페이징 감지 (예: "1 / 5", "4 / 5" 형태)
  var bodyTxt = (document.body && document.body.innerText) || '';
  var pm = bodyTxt.match(/(\d{1,2})\s*\/\s*(\d{1,2})/);
  var curPage = pm ? parseInt(pm[1], 10) : 1;
  var totalPages = pm ? parseInt(pm[2], 10) : 1;
  var hasNext = curPage < totalPages;

  if (window.NaepyeonSync && window.NaepyeonSync.onNaverPageResult) {
    window.NaepyeonSync.onNaverPageResult(JSON.stringify({
      items: items,
      curPage: curPage,
      totalPages: totalPages,
      hasNext: hasNext
    }));
  }
})();
"""
}

/*
 * Generates JavaScript that runs inside a charging-history web page to collect EV charging records
 * and return them through a window.NaepyeonSync bridge. The builder puts preformatted start and
 * end dates into one async script. That script waits for the search form, fills in the dates,
 * clicks search and waits for the AG Grid to load, then harvests rows page by page. At most one
 * bridge call ends each run: onAuthExpired when a password field or a login alert appears,
 * otherwise onResult with a JSON array. That array is "[]" when the form is missing or any
 * exception escapes. The keyword escaper is a separate helper for putting text into a quoted
 * JavaScript regex.
 */

// Escapes a keyword for a regex literal inside a quoted JavaScript string.
private fun escapeJsSpecialChars(kw: String): String {
    // Backslashes are doubled first because this step would otherwise also double the backslashes
    // added by the later replacements. For example, "." would end up as two backslashes and a dot
    // instead of one backslash and a dot. Each remaining regex metacharacter and both quote kinds
    // then gain one leading backslash, so "a.b (1)" becomes a\.b \(1\) and a quote cannot end the
    // surrounding string literal. Characters such as ^, $, |, { and } pass through unchanged.
    return kw.replace("\\", "\\\\")
        .replace("/", "\\/")
        .replace(".", "\\.")
        .replace("+", "\\+")
        .replace("*", "\\*")
        .replace("?", "\\?")
        .replace("(", "\\(")
        .replace(")", "\\)")
        .replace("[", "\\[")
        .replace("]", "\\]")
        .replace("'", "\\'")
        .replace("\"", "\\\"")
}

/**
 * startDash and endDash go unescaped into single-quoted JS literals, so they must not contain
 * quotes or backslashes. Waits are bounded: 20 polls of 300 ms for the form, and 25 polls of 320
 * ms for the grid until the overlay is hidden and rows exist or listTotal reads 0. PAYMON wins
 * over MON when positive, and the date prefers TEDT, then PAYDT, then TSDT. Won values outside 0
 * to 1,000,000 and kWh outside 0 to 300 become 0, so "12,500원" gives 12500. The seen key drops
 * repeats across scroll sweeps and pages. Paging stops after 30 pages, and output is cut to 300
 * records.
 */
private fun buildEvOrKrAgGridCollectJs(startDash: String, endDash: String): String =
    """
(async function() {
  var sleep = function(ms) { return new Promise(function(r){ setTimeout(r, ms); }); };
  try {
    var alertMsg = '';
    window.alert = function(m) { alertMsg = String(m || ''); };
    window.confirm = function() { return true; };

    // 1. pnp4web 복호화 및 #datepickerStart / #myGrid 렌더링 완료 대기 (최대 6초)
    for (var w = 0; w < 20; w++) {
      if (document.querySelector('input[type="password"]')) {
        if (window.NaepyeonSync && window.NaepyeonSync.onAuthExpired) window.NaepyeonSync.onAuthExpired();
        return;
      }
      if (document.getElementById('datepickerStart') && document.querySelector('.button--search')) break;
      await sleep(300);
    }

    if (document.querySelector('input[type="password"]') || alertMsg.indexOf('로그인') >= 0) {
      if (window.NaepyeonSync && window.NaepyeonSync.onAuthExpired) window.NaepyeonSync.onAuthExpired();
      return;
    }

    var sInput = document.getElementById('datepickerStart');
    var eInput = document.getElementById('datepickerFinish');
    var searchBtn = document.querySelector('.search-form__actions .button--search, button.button--search');
    if (!sInput || !eInput || !searchBtn) {
      if (window.NaepyeonSync && window.NaepyeonSync.onResult) window.NaepyeonSync.onResult("[]");
      return;
    }

    // 카드번호·충전사업자 필터를 '전체("")'로 초기화해 모든 카드/로밍 내역 조회
    ['searchChargingItem01', 'searchChargingItem02'].forEach(function(selId) {
      var sel = document.getElementById(selId);
      if (sel && sel.value !== '') {
        sel.value = '';
        sel.dispatchEvent(new Event('change', { bubbles: true }));
      }
    });

    // 2. 최근 3개월 날짜 입력 (jQuery datepicker + native input/change 이벤트 모두 반영)
    try {
      if (window.jQuery && window.jQuery.fn && window.jQuery.fn.datepicker) {
        window.jQuery(sInput).datepicker('setDate', '$startDash');
        window.jQuery(eInput).datepicker('setDate', '$endDash');
      }
    } catch(e) {}
    sInput.value = '$startDash';
    eInput.value = '$endDash';
    sInput.dispatchEvent(new Event('input', { bubbles: true }));
    sInput.dispatchEvent(new Event('change', { bubbles: true }));
    eInput.dispatchEvent(new Event('input', { bubbles: true }));
    eInput.dispatchEvent(new Event('change', { bubbles: true }));
    await sleep(150);

    // 3. 검색 버튼 클릭 (selectChargeTrade.ajax 호출)
    searchBtn.click();
    await sleep(900);

    // 4. AG Grid 로딩 완료 대기 (최대 8초)
    for (var lw = 0; lw < 25; lw++) {
      var loadingOverlay = document.querySelector('#myGrid .ag-overlay-loading-center');
      var isLoading = loadingOverlay && loadingOverlay.offsetParent !== null;
      var rowCount = document.querySelectorAll('#myGrid .ag-center-cols-container .ag-row, #myGrid .ag-row').length;
      var totalEl = document.getElementById('listTotal');
      var totalNum = totalEl ? parseInt((totalEl.innerText || totalEl.textContent || '').replace(/[^0-9]/g, ''), 10) : -1;
      if (!isLoading && (rowCount > 0 || totalNum === 0)) break;
      await sleep(320);
    }

    var parseWon = function(s) {
      var m = (s || '').replace(/,/g, '').match(/([0-9]+)/);
      if (!m) return 0;
      var v = parseInt(m[1], 10);
      return (v >= 0 && v <= 1000000) ? v : 0;
    };
    var parseKwh = function(s) {
      var m = (s || '').replace(/,/g, '').match(/([0-9]+(?:\.[0-9]+)?)/);
      if (!m) return 0;
      var kv = parseFloat(m[1]);
      return (kv >= 0 && kv <= 300) ? kv : 0;
    };
    var getCell = function(row, colId) {
      var c = row.querySelector('[col-id="' + colId + '"]');
      if (!c) return '';
      return ((c.innerText || c.textContent || '')).replace(/\s+/g, ' ').trim();
    };

    var out = [];
    var seen = {};

    var harvestCurrentPage = function() {
      // AG Grid의 center/pinned 영역에 같은 row-id가 나뉘어 있을 수 있으므로 row-index / row-id 기준으로 병합
      var rowEls = Array.from(document.querySelectorAll('#myGrid .ag-row'));
      var rowGroups = {};
      rowEls.forEach(function(r, idx) {
        var rid = r.getAttribute('row-id') || r.getAttribute('row-index') || ('idx_' + idx);
        if (!rowGroups[rid]) rowGroups[rid] = [];
        rowGroups[rid].push(r);
      });

      Object.keys(rowGroups).forEach(function(rid) {
        var parts = rowGroups[rid];
        var findCol = function(colId) {
          for (var i = 0; i < parts.length; i++) {
            var v = getCell(parts[i], colId);
            if (v) return v;
          }
          return '';
        };
        var status = findCol('PERRMSG');
        if (/취소|실패|거절/.test(status)) return;

        var busi = findCol('BUSI_NM');
        var stat = findCol('STAT_NM');
        var powStr = findCol('POW');
        var monStr = findCol('MON');
        var payMonStr = findCol('PAYMON');
        var payDt = findCol('PAYDT');
        var tsDt = findCol('TSDT');
        var teDt = findCol('TEDT');

        var kwh = parseKwh(powStr);
        var payWon = parseWon(payMonStr);
        var chgWon = parseWon(monStr);
        var amt = payWon > 0 ? payWon : chgWon;
        var primaryDate = teDt || payDt || tsDt;
        if (!primaryDate || (amt <= 0 && kwh <= 0.05)) return;

        var key = (tsDt || primaryDate) + '_' + amt + '_' + kwh + '_' + stat;
        if (seen[key]) return;
        seen[key] = true;
        out.push({
          date: primaryDate,
          startDate: tsDt || primaryDate,
          endDate: teDt || primaryDate,
          amount: amt,
          kwh: kwh,
          operator: busi || '환경부',
          station: stat || '전기차 충전소'
        });
      });
    };

    // 5. 1페이지 수집 후 PC/모바일 페이징 끝까지 자동 순회 (클라이언트 사이드 페이징)
    for (var page = 1; page <= 30; page++) {
      // AG Grid 가로 스크롤 가상화로 오른쪽 컬럼(TSDT/TEDT)이 비어있을 가능성에 대비해 좌->우 스크롤 한 번 스윕
      var viewport = document.querySelector('#myGrid .ag-center-cols-viewport, #myGrid .ag-body-horizontal-scroll-viewport');
      if (viewport && viewport.scrollWidth > viewport.clientWidth) {
        viewport.scrollLeft = 0;
        await sleep(80);
      }
      harvestCurrentPage();
      if (viewport && viewport.scrollWidth > viewport.clientWidth) {
        viewport.scrollLeft = viewport.scrollWidth;
        await sleep(100);
        harvestCurrentPage();
        viewport.scrollLeft = 0;
      }

      var nextPage = page + 1;
      var moved = false;

      // (A) 모바일 fraction 페이징 (.pagination--fraction: 이전 | 1 / 2 | 다음) 우선 확인
      var fracCurEl = document.querySelector('.pagination--fraction .pagination__current');
      var fracTotEl = document.querySelector('.pagination--fraction .pagination__total');
      if (fracCurEl && fracTotEl) {
        var curP = parseInt((fracCurEl.innerText || fracCurEl.textContent || '').trim(), 10) || page;
        var totP = parseInt((fracTotEl.innerText || fracTotEl.textContent || '').trim(), 10) || 1;
        if (curP >= totP) break;
        var nextFracBtn = Array.from(document.querySelectorAll('.pagination--fraction button.pagination__button, .pagination--fraction a')).find(function(b) {
          var t = ((b.innerText || b.textContent || b.getAttribute('aria-label') || b.title || '')).replace(/\s+/g, '').trim();
          return !b.disabled && !b.classList.contains('is-disabled') && /다음|next/i.test(t);
        });
        if (nextFracBtn) {
          nextFracBtn.click();
          moved = true;
        }
      }

      // (B) PC 번호 페이징 (a.pagination__link[data-page="2"]) 확인
      if (!moved) {
        var pcLink = document.querySelector('.pagination a.pagination__link[data-page="' + nextPage + '"], a[data-page="' + nextPage + '"]');
        if (pcLink) {
          pcLink.click();
          moved = true;
        }
      }

      if (!moved) break;
      await sleep(450);
    }

    if (window.NaepyeonSync && window.NaepyeonSync.onResult) {
      window.NaepyeonSync.onResult(JSON.stringify(out.slice(0, 300)));
    }
  } catch(e) {
    if (window.NaepyeonSync && window.NaepyeonSync.onResult) {
      window.NaepyeonSync.onResult("[]");
    }
  }
})();
"""

/*
 * Runs an automatic web-sync queue: each source ends either with raw JSON applied to the car book
 * or with a session-expired note, and both paths record the result with saveSyncMeta and then call
 * advanceAutoQueue. The queue and active source are Compose states shared with the caller, and
 * setting activeAutoSource is what starts the next source. The run ends when the queue is empty or
 * a manual sheet is open, and then today's date is stored and TeslaMate charges may be imported.
 */

// ── Helper functions ──────────────────────────────────────────────────────────────────────────────

// Starts the next queued source after a short pause, or finishes the daily run and tops up TeslaMate charges.
private fun advanceAutoQueue(
    scope: CoroutineScope,
    context: Context,
    queue: MutableState<List<WebSyncSource>>,
    activeAutoSource: MutableState<WebSyncSource?>,
    settings: State<AppSettings>,
    container: AppContainer
) {
    val next = queue.value
    // An open manual sheet ends the run at once, and today's date is still recorded as completed.
    if (next.isEmpty() || WebSyncRuntimeBus.manualSheetOpen.value) {
        activeAutoSource.value = null
        queue.value = emptyList()
        // ✅ 모든 소스 완료 후 날짜를 한 번만 기록
        val today = LocalDate.now().toString()
        context.getSharedPreferences("naepyeon_web_sync_meta", Context.MODE_PRIVATE).edit()
            .putString("auto_daily_sync_last_date", today)
            .putLong("auto_daily_sync_last_ms", System.currentTimeMillis())
            .apply()
        // The top-up runs only when TeslaMate is enabled and the URL is non-blank, and a failed
        // fetch becomes null so nothing is imported or saved.
        if (settings.value.teslaMateEnabled && settings.value.teslaMateBaseUrl.isNotBlank()) {
            scope.launch {
                container.teslaMateRepository.apiClient.fetchAllCharges(
                    settings.value.teslaMateBaseUrl.trim(),
                    settings.value.teslaMateApiToken.trim(),
                    settings.value.teslaMateCarId,
                    4
                ).getOrNull()?.let {
                    val result = container.carBookRepository.importTeslaMateCharges(it)
                    saveSyncMeta(context, WebSyncSource.TESLAMATE, "하루 1회 자동 보강: 신규 ${result.added}건 · 기존 ${result.enriched}건 보강")
                }
            }
        }
    } else {
        activeAutoSource.value = null
        scope.launch {
            delay(3000)
            // This is checked again because a manual sheet may open during the 3000 ms pause, and
            // then the queue is dropped without recording the date.
            if (!WebSyncRuntimeBus.manualSheetOpen.value) {
                val first = next.first()
                // For example, a queue of [A, B, C] becomes [B, C] with A active.
                queue.value = next.drop(1)
                activeAutoSource.value = first
            } else {
                queue.value = emptyList()
            }
        }
    }
}

private fun onSessionExpired(
    container: AppContainer,
    source: WebSyncSource,
    context: Context,
    scope: CoroutineScope,
    queue: MutableState<List<WebSyncSource>>,
    activeAutoSource: MutableState<WebSyncSource?>,
    settings: State<AppSettings>
) {
    saveSyncMeta(context, source, "세션이 만료되었습니다. [쿠키 갱신]을 눌러 다시 로그인해 주세요.")
    // An expired session does not stop the run, and the queue still moves to the next source.
    advanceAutoQueue(scope, context, queue, activeAutoSource, settings, container)
}

private fun onRawJsonReceived(
    container: AppContainer,
    source: WebSyncSource,
    context: Context,
    carBookState: State<CarBookState>,
    scope: CoroutineScope,
    queue: MutableState<List<WebSyncSource>>,
    activeAutoSource: MutableState<WebSyncSource?>,
    settings: State<AppSettings>,
    raw: String
) {
    val result = applyExtractedWebSyncJson(
        carBookRepository = container.carBookRepository,
        source = source,
        rawJson = raw,
        currentOdoKm = carBookState.value.currentOdometerKm
    )
    saveSyncMeta(
        context = context,
        source = source,
        lastResult = result
    )
    // The next source starts only after this one's result is saved.
    advanceAutoQueue(scope, context, queue, activeAutoSource, settings, container)
}

/*
 * The sheet's body and the small state helpers its handlers use: one card per web source with its
 * connection, last result and buttons, the Supercharger history import, the Naver Pay keywords,
 * payment notification capture, the daily automatic collection, the credential editor and, while
 * bgSyncSource is set, the hidden web view that collects that source.
 */

private fun getRefreshTick(refreshTick: MutableIntState): Int = refreshTick.intValue

private fun setRefreshTick(refreshTick: MutableIntState, value: Int) {
    refreshTick.intValue = value
}

private fun setAutoDailyEnabled(autoDailyEnabled: MutableState<Boolean>, checked: Boolean) {
    autoDailyEnabled.value = checked
}

private fun setAutoDailyHour(autoDailyHour: MutableIntState, hour: Int) {
    autoDailyHour.intValue = hour
}

private fun setLoginModalSource(loginModalSource: MutableState<WebSyncSource?>, source: WebSyncSource?) {
    loginModalSource.value = source
}

private fun getBgSyncSource(bgSyncSource: MutableState<WebSyncSource?>): WebSyncSource? = bgSyncSource.value

private fun setBgSyncSource(bgSyncSource: MutableState<WebSyncSource?>, source: WebSyncSource?) {
    bgSyncSource.value = source
}

private fun settingsValue(settings: State<AppSettings>): AppSettings = settings.value

private fun paymentAppPickerSearchText(searchQuery: MutableState<String>): String = searchQuery.value

private fun setPaymentAppPickerSearchText(searchQuery: MutableState<String>, s: String) {
    searchQuery.value = s
}

private fun paymentAppPickerSelectedTab(activeTab: MutableIntState): Int = activeTab.intValue

private fun setPaymentAppPickerSelectedTab(activeTab: MutableIntState, idx: Int) {
    activeTab.intValue = idx
}

@Composable
private fun keywordTitleContent() {
    Text("네이버페이 매칭 단어 추가", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun SheetCard(accent: Color, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TeslaOem.canvasBg)
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

@Composable
private fun carBookSheetContent(
    matchKeywords: List<String>, context: Context, carBookRepository: CarBookRepository, currentOdoKm: Int?,
    settings: State<AppSettings>, scope: CoroutineScope, container: AppContainer, onDismiss: () -> Unit,
    refreshTick: MutableIntState, carBookState: State<CarBookState>, showPaymentAppPicker: MutableState<Boolean>,
    prefs: SharedPreferences, autoDailyEnabled: MutableState<Boolean>, autoDailyHour: MutableIntState,
    tmSnapshot: State<TeslaMateSnapshot>, isTeslaMateSyncing: MutableState<Boolean>, bgSyncSource: MutableState<WebSyncSource?>,
    showAddKeywordDialog: MutableState<Boolean>, loginModalSource: MutableState<WebSyncSource?>,
) {
    // Reading the tick makes every save, login or sync redraw the status lines read from prefs.
    getRefreshTick(refreshTick)
    val vaultEditSource = remember { mutableStateOf<WebSyncSource?>(null) }
    val superchargerSyncing = remember { mutableStateOf(false) }
    Surface(color = TeslaOem.Surface, modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("결제내역 자동 연동", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("닫기") }
            }
            WebSyncSource.entries.forEach { src ->
                val isTm = src == WebSyncSource.TESLAMATE
                val connected = if (isTm) tmSnapshot.value.connected else hasActiveSessionCookie(context, src)
                val busy = if (isTm) isTeslaMateSyncing.value else getBgSyncSource(bgSyncSource) == src
                SheetCard(Color(src.accentHex)) {
                    Text(src.label, color = Color(src.accentHex), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(src.subtitle, color = TeslaOem.textSecondary, fontSize = 12.sp)
                    Text(
                        (if (connected) "연결됨" else "로그인 필요") + " · 마지막 수집 " +
                            formatSyncTimestamp(prefs.getLong("${src.name}_sync_ms", 0L)),
                        color = if (connected) ClusterColors.emerald else TeslaOem.textMuted, fontSize = 12.sp,
                    )
                    prefs.getString("${src.name}_sync_msg", "").orEmpty().takeIf { it.isNotBlank() }?.let {
                        Text(it, color = TeslaOem.textSecondary, fontSize = 12.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (!isTm) {
                            OutlinedButton(onClick = { onLoginModalSourceSelect(src, loginModalSource) }) { Text("로그인 / 쿠키 갱신", fontSize = 12.sp) }
                        }
                        Button(
                            enabled = !busy,
                            onClick = {
                                onSyncRequested(
                                    isTm, context, scope, connected, src, settings, container, isTeslaMateSyncing,
                                    carBookRepository, refreshTick, bgSyncSource, loginModalSource, currentOdoKm, carBookState,
                                )
                            },
                        ) { Text(if (busy) "수집 중…" else src.syncButtonLabel, fontSize = 12.sp) }
                    }
                    if (!isTm) {
                        TextButton(onClick = { onVaultEditSourceSelect(src, vaultEditSource) }) {
                            Text(if (WebSyncSecureVault.hasCredential(context, src)) "저장된 계정 변경" else "계정 보안 저장 (자동 로그인)", fontSize = 12.sp)
                        }
                    }
                }
            }
            SheetCard(TeslaOem.blue) {
                Text("테슬라 슈퍼차저 과거 이력", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                prefs.getString("TESLA_SC_sync_msg", "").orEmpty().takeIf { it.isNotBlank() }?.let {
                    Text(it, color = TeslaOem.textSecondary, fontSize = 12.sp)
                }
                Button(
                    enabled = !getSuperchargerSyncing(superchargerSyncing),
                    onClick = { onSuperchargerSyncClick(scope, superchargerSyncing, container, carBookRepository, prefs, context, refreshTick) },
                ) { Text(if (getSuperchargerSyncing(superchargerSyncing)) "불러오는 중…" else "슈퍼차저 이력 가져오기", fontSize = 12.sp) }
            }
            SheetCard(Color(WebSyncSource.NAVER_PAY.accentHex)) {
                Text("네이버페이 매칭 단어", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(matchKeywords.joinToString(", "), color = TeslaOem.textSecondary, fontSize = 12.sp)
                TextButton(onClick = { showAddKeywordDialog.value = true }) { Text("단어 추가", fontSize = 12.sp) }
            }
            SheetCard(ClusterColors.emerald) {
                Text("결제 알림 자동 기록", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("선택한 결제 앱 ${carBookState.value.paymentNotificationPackages.size}개의 알림에서 충전·통행료를 기록합니다.", color = TeslaOem.textSecondary, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onOpenNotificationListenerSettings(context, refreshTick) }) { Text("알림 접근 허용", fontSize = 12.sp) }
                    Button(onClick = { showPaymentAppPicker.value = true }) { Text("결제 앱 선택", fontSize = 12.sp) }
                }
            }
            SheetCard(TeslaOem.blue) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("매일 자동 수집", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Switch(checked = autoDailyEnabled.value, onCheckedChange = { onAutoDailyEnabledChange(prefs, autoDailyEnabled, it) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    AUTO_SYNC_HOUR_OPTIONS.forEach { hour ->
                        TextButton(onClick = { onAutoDailyHourSelect(hour, prefs, autoDailyHour) }) {
                            Text("${hour}시", color = if (autoDailyHour.intValue == hour) TeslaOem.blue else TeslaOem.textMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    getVaultEditSource(vaultEditSource)?.let { editSrc ->
        val idInput = remember(editSrc) { mutableStateOf("") }
        val pwInput = remember(editSrc) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { setVaultEditSource(vaultEditSource, null) },
            confirmButton = { Button(onClick = { onSaveCredential(context, editSrc, idInput, pwInput, refreshTick, vaultEditSource) }) { Text("저장") } },
            dismissButton = { TextButton(onClick = { setVaultEditSource(vaultEditSource, null) }) { Text("취소") } },
            title = { Text("${editSrc.label} 계정") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(getIdInput(idInput), { setIdInput(idInput, it) }, singleLine = true, placeholder = { Text("아이디") }, colors = teslaTextFieldColors())
                    OutlinedTextField(
                        getPwInput(pwInput), { setPwInput(pwInput, it) }, singleLine = true, placeholder = { Text("비밀번호") },
                        visualTransformation = PasswordVisualTransformation(), colors = teslaTextFieldColors(),
                    )
                }
            },
            containerColor = TeslaOem.Surface,
        )
    }

    // The chosen source is collected in a hidden web view; its result or an expired session ends it.
    getBgSyncSource(bgSyncSource)?.let { activeBg ->
        key(activeBg) {
            HeadlessWebSyncWebView(
                source = activeBg,
                matchKeywords = matchKeywords,
                onAuthExpired = {
                    saveSyncMeta(context, activeBg, "세션이 만료되었습니다. [로그인 / 쿠키 갱신]을 눌러 다시 로그인해 주세요.")
                    setBgSyncSource(bgSyncSource, null)
                    setLoginModalSource(loginModalSource, activeBg)
                },
                onSuccessRaw = { raw ->
                    onBackgroundSyncResult(activeBg, context, carBookRepository, currentOdoKm, scope, settings, container, refreshTick, bgSyncSource, raw)
                },
            )
        }
    }
}

// Keeps the cookies the user's login left in the modal's web view and reports the source as saved.
private fun onCookieSaveClicked(source: WebSyncSource, onCookieSaved: (WebSyncSource) -> Unit, webViewRef: MutableState<WebView?>) {
    runCatching { CookieManager.getInstance().flush() }
    webViewRef.value?.context?.let { WebSyncSessionKeeper.backupCookiesFromWebView(it, source.name) }
    onCookieSaved(source)
}

private class LoginCookieModalWebChromeClient : WebChromeClient()

/**
 * Keeps the login pages inside the modal's web view and backs the source's cookies up after each
 * page, so a finished login survives even when the modal is closed without the save button.
 */
private class LoginCookieModalWebViewClient(
    private val webView: WebView,
    private val source: WebSyncSource,
    private val disableEatWn: Ref.BooleanRef,
    private val toastShownR013c: Ref.BooleanRef,
    private val toastShownSsr013i: Ref.BooleanRef,
    private val toastShownMai: Ref.BooleanRef,
    private val ctx: Context,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = false

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        runCatching { CookieManager.getInstance().flush() }
        WebSyncSessionKeeper.backupCookiesFromWebView(ctx, source.name)
    }
}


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
