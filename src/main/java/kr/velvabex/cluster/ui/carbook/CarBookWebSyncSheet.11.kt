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
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.time.LocalDate
import java.time.YearMonth
import kotlin.jvm.internal.Ref
import kr.velvabex.cluster.carbook.WebSyncSessionKeeper
import org.json.JSONArray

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
                // go to the bridge.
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
                        hipassPageInMonth, hipassExtracting, hipassTabPass, hipassWinIdx, hipassSearchTriggered,
                        hipassMonthWindows, hipassActionToken, evSeenKeys, evJson, evPageNo, onAuthExpired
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
                    handled, handler, source, hipassTabPass, matchKeywords,
                    hipassWinIdx, hipassMonthWindows, hipassCollected, hipassSearchTriggered,
                    hipassExtracting, hipassPageInMonth, hipassActionToken, evSearchTriggered,
                    evDateRange, ctx, onAuthExpired, onSuccessRaw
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
